// Stand-in for the host framework (kd.bos): a tab page was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Selection of a tab page; its source is the tab.
 */
public class TabSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    /**
     * Host side: creates the event for the selected tab page.
     */
    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /**
     * The key of the selected tab page.
     */
    public String getTabKey() {
        return tabKey;
    }
}
