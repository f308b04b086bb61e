// Stand-in for the host framework (kd.bos): a tab control; its items are the tab pages.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab; tells its listeners which tab page is selected.
 */
public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    /**
     * Host side: creates the tab with its key.
     */
    public Tab(String key) {
        setKey(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Host side: the user selects the tab page {@code tabPageKey}; each listener hears it.
     */
    public void select(String tabPageKey) {
        TabSelectEvent evt = new TabSelectEvent(this, tabPageKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(evt);
        }
    }
}
