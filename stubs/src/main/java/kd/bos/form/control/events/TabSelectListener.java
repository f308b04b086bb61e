// Stand-in for the host framework (kd.bos): hears tab selections.
package kd.bos.form.control.events;

/**
 * Hears that a tab page was selected.
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
