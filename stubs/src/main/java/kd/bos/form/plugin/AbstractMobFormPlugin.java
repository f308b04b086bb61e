// Stand-in for the host framework (kd.bos): base of mobile form plug-ins.
package kd.bos.form.plugin;

import kd.bos.form.events.OnGetControlArgs;

/**
 * A mobile form plug-in; may supply controls the page lacks.
 */
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {

    /**
     * Asked for a control the page's control tree lacks; answer with {@code e.setControl}.
     */
    public void onGetControl(OnGetControlArgs e) {
    }
}
