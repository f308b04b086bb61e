// Stand-in for the host framework (kd.bos): a page (view) of the stand-in page runtime.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import standin.ControlMeta;
import standin.DataModel;
import standin.FormMeta;
import standin.Host;
import standin.Metadata;
import standin.PageCache;

/**
 * A page built from its form's metadata: control tree, model, page cache and plug-ins. It
 * records what it shows (notifications, forms, the open confirm, URLs, visibility, enabled
 * state, control-metadata updates, returned data, closing); the host side reads the records
 * with the getters marked "Host side". Pages are opened and driven by {@link Host}.
 */
public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final FormView parent;
    private final PageCache pageCache = new PageCache();
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins;
    private final FormRoot root;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Host.Confirm confirm;
    private Object returnData;
    private boolean closed;

    /**
     * Host side: builds the page of {@code meta} shown with {@code parameter} (which carries
     * its page id), bound to {@code dataEntity}, with these plug-ins (not yet given the view).
     */
    public FormView(FormShowParameter parameter, FormMeta meta, FormView parent, DynamicObject dataEntity,
            List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.parent = parent;
        this.plugins = plugins;
        this.model = new DataModel(meta.getEntityType(), dataEntity, this);
        this.root = new FormRoot(meta.getId());
        root.setView(this);
        for (ControlMeta item : meta.getControls()) {
            root.getItems().add(build(item));
        }
    }

    /**
     * Creates the control of {@code meta} and its items, and keys them all on this page.
     */
    private Control build(ControlMeta meta) {
        String type = meta.getType();
        Control control;
        if ("container".equals(type)) {
            Container container = new Container();
            container.setKey(meta.getKey());
            control = container;
        } else if ("tab".equals(type)) {
            control = new Tab(meta.getKey());
        } else if ("customcontrol".equals(type)) {
            control = new CustomControl(meta.getKey());
        } else if ("entrygrid".equals(type)) {
            control = new EntryGrid(meta.getKey());
        } else {
            control = new Control(meta.getKey());
        }
        if (control instanceof Container) {
            ((Container) control).setView(this);
        }
        controls.put(meta.getKey(), control);
        if (meta.getItems() != null) {
            for (ControlMeta item : meta.getItems()) {
                Control child = build(item);
                if (control instanceof Container) {
                    ((Container) control).getItems().add(child);
                }
            }
        }
        return control;
    }

    public FormRoot getRootControl() {
        return root;
    }

    /**
     * The control of the control tree with this key; else the one a mobile plug-in's
     * onGetControl gives (kept for later calls); else null.
     */
    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractMobFormPlugin) {
                    ((AbstractMobFormPlugin) plugin).onGetControl(args);
                }
            }
            control = args.getControl();
            if (control != null) {
                controls.put(key, control);
            }
        }
        return control;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /**
     * Nothing to redraw: the stand-in's controls read the model directly.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /**
     * Records the parameter and gives it a page id; opens the page when its form has metadata.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getPageId() == null) {
            parameter.setPageId(Host.newPageId());
        }
        if (Metadata.form(parameter.getFormId()) != null) {
            Host.open(parameter, this, null);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(message, detail, options, type, listener, btnNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirm = new Host.Confirm(message, detail, listener, btnNames, customValue);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Asks the plug-ins (beforeClosed may cancel); else closes, and the close callback of the
     * parameter, if any, reaches its plug-in with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public IFormView getMainView() {
        if (parent == null) {
            return null;
        }
        return parent.getMainView() != null ? parent.getMainView() : parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /**
     * Host side: the page's model.
     */
    public IDataModel getModel() {
        return model;
    }

    /**
     * Host side: the page's plug-ins, in order.
     */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Host side: registers a listener for clicks on the control with this key (once).
     */
    public void addClickListener(String key, ClickListener listener) {
        List<ClickListener> listeners = clickListeners.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            clickListeners.put(key, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Host side: the listeners for clicks on this key.
     */
    public List<ClickListener> getClickListeners(String key) {
        List<ClickListener> listeners = clickListeners.get(key);
        return listeners == null ? Collections.<ClickListener>emptyList() : new ArrayList<>(listeners);
    }

    /**
     * Host side: tip notifications shown, in order.
     */
    public List<String> getTips() {
        return tips;
    }

    /**
     * Host side: error notifications shown, in order.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Host side: messages shown, in order.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Host side: URLs opened, in order.
     */
    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /**
     * Host side: parameters of the forms shown, in order.
     */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * Host side: the confirm shown and not yet answered, or null.
     */
    public Host.Confirm getConfirm() {
        return confirm;
    }

    /**
     * Host side: takes the open confirm away (the user answers it); null when none is open.
     */
    public Host.Confirm takeConfirm() {
        Host.Confirm open = confirm;
        confirm = null;
        return open;
    }

    /**
     * Host side: the visibility last set for this key, or null if never set.
     */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /**
     * Host side: the enabled state last set for this key and row, or null if never set.
     */
    public Boolean getEnable(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    /**
     * Host side: the control metadata last set for this key, or null.
     */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /**
     * Host side: the data returned to the parent, or null.
     */
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Host side: whether the page has closed.
     */
    public boolean isClosed() {
        return closed;
    }
}
