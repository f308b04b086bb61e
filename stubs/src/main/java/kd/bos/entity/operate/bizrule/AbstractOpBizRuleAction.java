// Stand-in for the host framework (kd.bos): a business rule attached to an operation.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * An operation rule; the operation asks it for its validators before it runs
 * (see standin.OperationRunner).
 */
public abstract class AbstractOpBizRuleAction {

    /**
     * Hook: add the rule's validators to {@code e}. By default the rule adds none.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
