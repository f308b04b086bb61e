// Stand-in for the host framework (kd.bos): a plug-in the workflow designer calls to validate a model.
package kd.bos.workflow.engine.extitf;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;

/**
 * A workflow plug-in that validates a model before it is saved.
 */
public interface IWorkflowPlugin {

    /**
     * Validates the model; the parameter holds flowElements, processNumber and entityNumber.
     */
    List<WFValidationError> validatePlugin(Map<String, Object> param);
}
