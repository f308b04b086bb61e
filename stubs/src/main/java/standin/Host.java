// Stand-in for the host framework (kd.bos): the page runtime that opens pages and fires their events.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The page runtime: what the platform does around form plug-ins. Entry points:
 * <ul>
 * <li>{@link #open(String, Map, Map, Object, Object...)} and
 * {@link #open(FormShowParameter, FormView, Map, Object...)}: open a page from its form's
 * metadata, with page-cache values and custom params given first; a pk binds the stored
 * bill. Plug-ins are the given ones (instances, classes or class names), else the form's.
 * They get the view and run initialize, registerListener, afterCreateNewData (only for new
 * data, not for a bound bill) and afterBindData.</li>
 * <li>{@link #click}, {@link #customEvent}, {@link #selectTab}, {@link #answerConfirm},
 * {@link #afterDoOperation}, {@link #returnFrom}, {@link #close}: fire the user's and the
 * platform's events on a page.</li>
 * <li>{@link #page(String)}: a page by its id (pages opened by showForm are found by the
 * shown parameter's page id); {@link #reset()}: forget pages, stored data and registered
 * metadata.</li>
 * </ul>
 * What a page showed is read with {@link FormView}'s "Host side" getters.
 */
public final class Host {

    /**
     * A confirm box shown on a page and not yet answered.
     */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttons;
        public final String customValue;

        public Confirm(String message, String detail, ConfirmCallBackListener listener,
                Map<Integer, String> buttons, String customValue) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
            this.buttons = buttons;
            this.customValue = customValue;
        }
    }

    private static final Map<String, FormView> PAGES = new HashMap<>();

    private Host() {
    }

    /**
     * Opens form {@code formId} as a top page: with these page-cache values and custom params
     * (either may be null), bound to the stored bill {@code pk} when not null, and with the
     * given plug-ins (else the form's).
     */
    public static FormView open(String formId, Map<String, String> pageCache, Map<String, Object> customParams,
            Object pk, Object... plugins) {
        FormShowParameter parameter;
        if (pk != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter, null, pageCache, plugins);
    }

    /**
     * Opens the page shown with {@code parameter} (a BillShowParameter's pk binds the stored
     * bill) as a child of {@code parent} (may be null), with page-cache values (may be null)
     * and the given plug-ins (else the form's), and runs its plug-ins' opening hooks.
     */
    public static FormView open(FormShowParameter parameter, FormView parent, Map<String, String> pageCache,
            Object... plugins) {
        FormMeta meta = Metadata.form(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(newPageId());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        MainEntityType type = meta.getEntityType();
        DynamicObject dataEntity;
        if (pk == null) {
            dataEntity = new DynamicObject(type);
        } else {
            dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
            if (dataEntity == null) {
                throw new IllegalArgumentException("no stored " + type.getName() + " " + pk);
            }
        }
        FormView view = new FormView(parameter, meta, parent, dataEntity, createPlugins(meta, plugins));
        if (pageCache != null) {
            for (Map.Entry<String, String> entry : pageCache.entrySet()) {
                view.getPageCache().put(entry.getKey(), entry.getValue());
            }
        }
        PAGES.put(view.getPageId(), view);
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.setView(view);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(event);
        }
        if (pk == null) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(event);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(event);
        }
        return view;
    }

    /**
     * The given plug-ins (instances, classes or class names), else those named by the form.
     */
    private static List<AbstractFormPlugin> createPlugins(FormMeta meta, Object[] given) {
        List<Object> specs = new ArrayList<>();
        if (given != null && given.length > 0) {
            for (Object spec : given) {
                specs.add(spec);
            }
        } else if (meta.getPlugins() != null) {
            specs.addAll(meta.getPlugins());
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (Object spec : specs) {
            if (spec instanceof AbstractFormPlugin) {
                plugins.add((AbstractFormPlugin) spec);
                continue;
            }
            try {
                Class<?> type = spec instanceof Class ? (Class<?>) spec : Class.forName(String.valueOf(spec));
                plugins.add((AbstractFormPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + spec, e);
            }
        }
        return plugins;
    }

    /**
     * A new unique page id.
     */
    public static String newPageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The page with this id (open or closed since the last reset), or null.
     */
    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * The user clicks the control {@code key}: each click listener registered for it hears an
     * event whose source is the control (found as {@link FormView#getControl} finds it).
     */
    public static void click(FormView view, String key) {
        live(view);
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : view.getClickListeners(key)) {
            listener.click(event);
        }
    }

    /**
     * The control {@code key} raises the custom event {@code eventName} with {@code eventArgs}.
     */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        Control control = view.getControl(key);
        customEvent(view, new CustomEventArgs(control != null ? control : view, key, eventName, eventArgs));
    }

    /**
     * Each plug-in's customEvent hears this prepared event (e.g. a CustomEventArgs subclass).
     */
    public static void customEvent(FormView view, CustomEventArgs args) {
        live(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.customEvent(args);
        }
    }

    /**
     * The user selects the tab page {@code tabPageKey} of the tab {@code tabKey}.
     */
    public static void selectTab(FormView view, String tabKey, String tabPageKey) {
        live(view);
        Control tab = view.getControl(tabKey);
        if (!(tab instanceof Tab)) {
            throw new IllegalArgumentException("no tab " + tabKey);
        }
        ((Tab) tab).select(tabPageKey);
    }

    /**
     * The user answers the page's open confirm: its listener's plug-in hears the callback id,
     * the result and the confirm's custom value.
     */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        live(view);
        Confirm confirm = view.takeConfirm();
        if (confirm == null) {
            throw new IllegalStateException("no confirm open on page " + view.getPageId());
        }
        confirm.listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view,
                confirm.listener.getCallBackId(), result, confirm.customValue));
    }

    /**
     * The operation {@code operateKey} ran on the page with {@code result}.
     */
    public static void afterDoOperation(FormView view, String operateKey, OperationResult result) {
        live(view);
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(view, operateKey, result);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(args);
        }
    }

    /**
     * A form {@code shown} by the page, which has no page here (a list, for example), closes
     * returning {@code returnData}: its close callback, if any, reaches its plug-in.
     */
    public static void returnFrom(FormView view, FormShowParameter shown, Object returnData) {
        live(view);
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }

    /**
     * The user closes the page (see {@link FormView#close()}); true when it closed.
     */
    public static boolean close(FormView view) {
        view.close();
        return view.isClosed();
    }

    /**
     * A closed page hears no more events.
     */
    private static void live(FormView view) {
        if (view.isClosed()) {
            throw new IllegalStateException("page " + view.getPageId() + " is closed");
        }
    }

    /**
     * Forgets all pages, stored data, registered metadata and the state of every outside-service
     * stand-in, so that a test or run starts clean.
     */
    public static void reset() {
        PAGES.clear();
        DataStore.reset();
        Metadata.reset();
        Services.reset();
        IdiService.reset();
        FgptasService.reset();
        GaiService.reset();
        Images.reset();
        Grants.reset();
        Chats.reset();
        MemoryCache.reset();
        kd.bos.context.RequestContext.reset();
    }
}
