// Stand-in for the host framework (kd.bos): base of plug-ins on workflow pages.
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base class of form plug-ins on workflow pages (such as the approval page).
 */
public class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected static final Log logger = LogFactory.getLog(AbstractWorkflowPlugin.class);
}
