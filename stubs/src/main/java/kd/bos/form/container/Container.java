// Stand-in for the host framework (kd.bos): a control that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/**
 * A container: its items, and the view its click listeners are registered on.
 */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private IFormView view;

    public Container() {
        super(null);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Registers the listener for clicks on this container with its view.
     */
    public void addClickListener(ClickListener listener) {
        if (view == null) {
            throw new IllegalStateException("container " + key + " has no view");
        }
        ((FormView) view).addClickListener(key, listener);
    }

    public List<Control> getItems() {
        return items;
    }
}
