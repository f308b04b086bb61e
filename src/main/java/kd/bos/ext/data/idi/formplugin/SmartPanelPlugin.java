/*
 * Runs the IDI scheme check for the bill shown on a form and shows the outcome in a custom "smart
 * panel" control. There are two steps: sendInvoke or afterDoOperation stores the bill type and id
 * (and any scheme numbers) in the page cache, then sends an action to the panel. The panel answers
 * with a custom event, and customEvent reads those cache entries back, calls the remote
 * IDISchemaService or IDISchemaParallelService through updateSmartPanel/updateData, and pushes the
 * parsed JSON result into the control. In the "wfforpc" scene the panel is not started on bind;
 * tabSelected loads it when the scheme detail tab is chosen. Ids returned by one call (schema id,
 * result id, isFile) are cached and sent back with the next call through achieveCustomParamMap.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Form plugin for the smart panel, also listening to tab selection. Subclasses change its
 * behaviour through the protected hooks: getSmartPanelKey, needRefreshBtn, needExeAiAttachment,
 * isSSCTask, isSSCSpecialTask, achieveSSCSpecialTaskId and the result processors.
 */
public class SmartPanelPlugin extends IDIHighLightFormPlugin implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(SmartPanelPlugin.class);
    /**
     * 服务端与客户端服务参数定义
     */
    protected static final String KEY_BILLTYPE = "billType";
    /**
     * Page cache key under which the bill id is stored as a string, so it can be read back when
     * the panel raises an event later.
     */
    protected static final String KEY_BILLID = "billId";
    protected static final String KEY_SCHEMANUMBER = "schemaNumber";
    protected static final String KEY_ACTION = "action";
    /**
     * Used both as the action value sent to the panel after save or submit and as the event name
     * the panel raises back; that event runs the schemes with isRefresh set to true.
     */
    protected static final String KEY_REFRESHRESULT = "refreshResult";
    /**
     * Used both as the action value sent by sendInvoke and as the event name customEvent answers
     * by running the schemes with isRefresh set to false.
     */
    private static final String KEY_ASYNCEXECUTE = "asyncExecute";
    protected static final String KEY_VERSION = "version";
    private static final String KEY_SHOWRISKCHECKDATA = "showRiskCheckData";
    private static final String KEY_SHOWBILLLIST = "showBillList";
    private static final String KEY_PARALLELRESULT = "parallelResult";
    /**
     * 智能面板控件键
     */
    private static final String CUSTOM_CONTROLAP = "customcontrolap";
    /**
     * 是否需要执行AI
     */
    protected static final String KEY_NEEDAIATTACHMENT = "needAiAttachment";
    /**
     * 是否刷新AI执行结果
     */
    protected static final String KEY_NEEDREFRESHAIRESULT = "needRefreshAiResult";
    /**
     * 是否显示【刷新】按钮
     */
    protected static final String KEY_NEEDREFRESHBTN = "needRefreshBtn";
    /**
     * 是否审批场景
     */
    protected static final String KEY_ISAPPROVAL = "isApproval";
    /**
     * 是否SSC任务
     */
    protected static final String KEY_ISSSCTASK = "isSSCTask";
    /**
     * 是否SSC专岗任务
     */
    protected static final String KEY_ISSSCSPECIALTASK = "isSSCSpecialTask";
    /**
     * SSC专岗任务id
     */
    protected static final String KEY_SSCSPECIALTASKID = "sscSpecialTaskId";
    /**
     * 工作流任务id
     */
    protected static final String KEY_WORKFLOWTASKID = "workFlowTaskId";
    /**
     * 实际执行方案id
     */
    protected static final String KEY_SCHEMAID = "realExeSchemaId";
    /**
     * 方案执行结果id
     */
    protected static final String KEY_SCHEMARESULTID = "schemaResultId";
    /**
     * 是否文件
     */
    protected static final String KEY_ISFILE = "isFile";
    /**
     * 审核按钮key
     */
    protected static final String KEY_WORKFLOW_APPROVAL = "btnsubmit_approval";
    protected static final String KEY_CONFIREREFRESHSCHEMA = "schemaResultShow";
    protected static final String KEY_INTERRUPTBEFORECLICK = "interruptBeforeClick";

    @Override
    public void initialize() {
        super.initialize();
        // A "schemetab" page cache entry overrides the tab key; without it the tab "tabap" is
        // used.
        String schemetabKey =  StringUtils.isNotEmpty(getPageCache().get("schemetab"))
                ? getPageCache().get("schemetab") : "tabap";
        Tab tab = (Tab) getControl(schemetabKey);
        // Both listeners are registered only when that tab exists on the form, so tabSelected
        // fires only on forms that carry it.
        if(tab != null){
            tab.addTabSelectListener(this);
            addClickListeners(KEY_WORKFLOW_APPROVAL);
        } 
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In the "wfforpc" scene nothing is sent on bind; tabSelected loads the panel when the
        // scheme detail tab is selected.
        if(!"wfforpc".equals(getPageCache().get("schemescene"))) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            sendInvoke(dataEntity,null);
        }
    }

    /**
     * Does not call the scheme service itself. It caches the bill id, type and optional
     * comma-joined scheme numbers and sends action "asyncExecute" to the panel. The panel's reply
     * event then drives updateSmartPanel.
     */
    protected void sendInvoke(DynamicObject bill,List<String> schemaList) {
        if (bill == null) {
            logger.info("show smart panel error : bill is null");
            return;
        }
        String pkObject = String.valueOf(bill.getPkValue());
        // String.valueOf turns a null pk into "null", and a new unsaved bill has pk 0, so both
        // cases stop here with only a log line.
        if ("null".equalsIgnoreCase(pkObject) || "0".equalsIgnoreCase(pkObject) || StringUtils.isBlank(pkObject)) {
            logger.info("show smart panel error : billid is null");
            return;
        }
        logger.info("单据id：" + pkObject);
        IDataEntityType dataType = bill.getDataEntityType();
        String entityName = dataType.getName();
        // Checks the database so that a bill existing only in the form model is not sent to the
        // panel.
        boolean flag = QueryServiceHelper.exists(entityName, bill.getPkValue());
        if (flag) {
            String schemaStr = "";
            if(schemaList != null && !schemaList.isEmpty()) {
                schemaStr = schemaListToString(schemaList);
            }
            Map<String, String> map = new HashMap<>();
            // The cache must be written before setData, because the event the panel raises in
            // response reads these entries back.
            getPageCache().put(KEY_BILLID, String.valueOf(bill.getPkValue()));
            getPageCache().put(KEY_BILLTYPE, dataType.getName());
            map.put(KEY_ACTION, KEY_ASYNCEXECUTE);
            // When no schemes are given, any scheme number cached earlier is left in place and
            // will be reused by customEvent.
            if(StringUtils.isNotBlank(schemaStr))
                getPageCache().put(KEY_SCHEMANUMBER, schemaStr);
            // Gives each payload a distinct version value, so two otherwise identical requests
            // still carry different data.
            map.put(KEY_VERSION, String.valueOf(System.nanoTime()));
            CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
            control.setData(map);
        }else {
            logger.info("show smart panel error : billid not saved");
        }
    }

    protected void hideSmartPanel() {
        getView().setVisible(false, getSmartPanelKey());
    }

    protected void showSmartPanel() {
        getView().setVisible(true, getSmartPanelKey());
    }

    /**
     * Hook for subclasses whose panel control has another key; every lookup of the panel in this
     * class goes through it except the highlight message in customEvent.
     */
    protected String getSmartPanelKey() {
        return CUSTOM_CONTROLAP;
    }



    /**
     * The bill id usually comes from the page cache as a string, so it is converted when the
     * primary key type is primitive long, e.g. "123" becomes 123L. Only "id" is loaded, because
     * updateData needs nothing but the entity type and pk.
     */
    protected void updateSmartPanel(String billType, Object billId, List<String> schemaNumberList, boolean isRefresh) {
        if (billType == null || billId == null) {
            return;
        }
        Object pk = billId;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        if (billId instanceof String && mainEntityType.getPrimaryKey().getPropertyType().equals(long.class)) {
            pk = Long.valueOf((String)billId);
        }
        final DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pk, billType, "id");
        if (billObj == null) {
            logger.info(String.format("bill [%s][%s] not found", billType, billId));
            return;
        }
        updateData(billObj,schemaNumberList,isRefresh);
    }

    /**
     * Same loading as the list variant. An empty or null scheme number makes updateData run
     * without a scheme, calling executeSchemaByPageId or executeSchemaByBillId.
     */
    protected void updateSmartPanel(String billType, Object billId, String schemaNumber, boolean isRefresh) {
        if (billType == null || billId == null) {
            return;
        }
        Object pk = billId;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        if (billId instanceof String && mainEntityType.getPrimaryKey().getPropertyType().equals(long.class)) {
            pk = Long.valueOf((String)billId);
        }
        final DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pk, billType, "id");
        if (billObj == null) {
            logger.info(String.format("bill [%s][%s] not found", billType, billId));
            return;
        }
        updateData(billObj,schemaNumber,isRefresh);       
    }

    /**
     * Returns false without calling the service for a null bill, a null type or id, or a Long pk
     * of 0 (an unsaved bill). Otherwise it runs with no scheme number.
     */
    protected boolean updateSmartPanel(DynamicObject billObj) {
        if (billObj == null) {
            return false;
        }
        Object billId = billObj.getPkValue();
        String billType = billObj.getDataEntityType().getName();
        if (billType == null || billId == null) {
            return false;
        }
        if (billId instanceof Long && 0 == (long)billId) {
            return false;
        }
        return updateData(billObj,(String) null);
    }

    /**
     * List variant of the guard above, used by tabSelected when the cached scheme number contains
     * commas.
     */
    protected boolean updateSmartPanel(DynamicObject billObj,List<String> schemaNumberList) {
        if (billObj == null) {
            return false;
        }
        Object billId = billObj.getPkValue();
        String billType = billObj.getDataEntityType().getName();
        if (billType == null || billId == null) {
            return false;
        }
        if (billId instanceof Long && 0 == (long)billId) {
            return false;
        }
        return updateData(billObj,schemaNumberList);
    }

    protected boolean updateData(DynamicObject billObj,List<String> schemaNumberList) {
        return updateData (billObj,schemaNumberList,false);     
    }

    /**
     * Calls executeSchemaByList on the parallel or plain service, chosen by isParallel. A service
     * exception is only logged, so result stays null and the result processor returns false.
     */
    protected boolean updateData(DynamicObject billObj, List<String> schemaNumberList, boolean isRefresh) {
        String billType = billObj.getDataEntityType().getName();
        Object billId = billObj.getPkValue();
        String pageId = getBillPageId();
        getPageCache().put(KEY_BILLTYPE, billType);
        getPageCache().put(KEY_BILLID, String.valueOf(billId));
        Object[] params;
        Map<String,Object> paramMap = achieveCustomParamMap();
        paramMap.put(KEY_NEEDREFRESHAIRESULT, isRefresh);
        if(schemaNumberList != null && !schemaNumberList.isEmpty()) {
            // Argument order expected by executeSchemaByList: bill id, bill type, scheme numbers,
            // page id, custom parameters.
            params = new Object[]{billId, billType, schemaNumberList, pageId,paramMap};
            getPageCache().put(KEY_SCHEMANUMBER,schemaListToString(schemaNumberList));
        } else {
            // With no schemes an empty list is still sent, and the cached scheme number is removed
            // so a later panel event does not reuse stale schemes.
            params = new Object[]{billId, billType, new ArrayList<String>(), pageId,paramMap};
            getPageCache().remove(KEY_SCHEMANUMBER);
        }
        String result = null;
        try {
            result = (String) DispatchServiceHelper.invokeBizService("data", "idi", isParallel() ? "IDISchemaParallelService" : "IDISchemaService",
                "executeSchemaByList", params);
        } catch(Exception ex) {
            logger.error(ex);
        }
        logger.info("schemescene is " + getPageCache().get("schemescene"));
        // The workflow scene uses processResultByWorkFlow, which shows any parsed result; other
        // scenes filter by status in processResult.
        return !"wfforpc".equals(getPageCache().get("schemescene"))? processResult(result) : processResultByWorkFlow(result);
    }

    /**
     * Joins with commas and drops the trailing one, e.g. ["A","B"] gives "A,B"; customEvent and
     * tabSelected split it again. Callers pass only non-empty lists, since an empty builder would
     * make the end index -1.
     */
    private String schemaListToString(List<String> schemaNumberList) {
        StringBuilder sb = new StringBuilder();
        for(String number : schemaNumberList) {
            sb.append(number).append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }

    protected boolean updateData(DynamicObject billObj, String schemaNumber) {
        return updateData(billObj,schemaNumber, false);
    }

    /**
     * 刷新方案结果
     * @param billObj
     * @param schemaNumber
     * @param isRefresh
     */
    protected boolean updateData(DynamicObject billObj, String schemaNumber,boolean isRefresh) {
        // With a scheme number this calls executeSchema with five arguments. Without one it drops
        // the scheme argument and calls executeSchemaByPageId on the plain service or
        // executeSchemaByBillId on the parallel one.
        String billType = billObj.getDataEntityType().getName();
        Object billId = billObj.getPkValue();
        String pageId = getBillPageId();
        getPageCache().put(KEY_BILLTYPE, billType);
        getPageCache().put(KEY_BILLID, String.valueOf(billId));
        Object[] params;
        boolean isParallel = isParallel();
        String serviceName = isParallel?"IDISchemaParallelService":"IDISchemaService";
        String methodName = "executeSchema";
        Map<String,Object> paramMap = achieveCustomParamMap();
        paramMap.put(KEY_NEEDREFRESHAIRESULT, isRefresh);
        if(StringUtils.isNotEmpty(schemaNumber)) {
            params = new Object[]{billId, billType, schemaNumber, pageId,paramMap};
            getPageCache().put(KEY_SCHEMANUMBER, schemaNumber);
        } else {
            // Only four arguments here; the scheme position is left out instead of being passed as
            // null.
            params = new Object[]{billId, billType, pageId,paramMap};
            getPageCache().remove(KEY_SCHEMANUMBER);
            if(!isParallel) {
                methodName = "executeSchemaByPageId";
            } else {
                methodName = "executeSchemaByBillId";
            }
        }
        String result = null;
        try {
            result = (String) DispatchServiceHelper.invokeBizService("data", "idi", serviceName,
                    methodName, params);
        } catch(Exception ex) {
            logger.error(ex);
        }
        logger.info("schemescene is " + getPageCache().get("schemescene"));
        return !"wfforpc".equals(getPageCache().get("schemescene"))? processResult(result) : processResultByWorkFlow(result);
    }

    /**
     * Returns true only when a result was parsed and pushed to the panel. Parse errors are logged
     * and return false without changing the panel's visibility.
     */
    protected boolean processResult(String result) {
        logger.info(result);
        final CustomControl control = (CustomControl)getView().getControl(getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                // The ids are cached before the status check, so they are kept even when the panel
                // is then hidden.
                cacheParam(map);
                String status = (String)map.get("status");

                // "succeed" is matched ignoring case, while "failed", "running" and "exception"
                // must be lower case. For example "SUCCEED" is shown, but "Failed" or a missing
                // status hides the panel's container and returns false.
                if (!"succeed".equalsIgnoreCase(status) && !"failed".equals(status)
                    && !"running".equals(status) && !"exception".equals(status)) {
                    visibleCustomControl(false);
                    return false;
                }
                // A fresh version value and the refresh-button flag are added to the service's map
                // before it goes to the control.
                map.put(KEY_VERSION, System.nanoTime());
                visibleCustomControl(true);
                map.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                control.setData(map);
                return true;
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return false;
    }

    /**
     * Saves the schema id, result id and isFile flag returned by the service;
     * achieveCustomParamMap reads them back into the next service call for this page. Blank values
     * do not overwrite what is already cached.
     */
    protected void cacheParam(Map map) {
        String schemaIdStr = (String) map.get("schemaId");
        if(StringUtils.isNotBlank(schemaIdStr)) {
            getPageCache().put(KEY_SCHEMAID, schemaIdStr);
        }
        String schemaResultIdStr = (String) map.get("schemaResultId");
        if(StringUtils.isNotBlank(schemaResultIdStr)) {
            getPageCache().put(KEY_SCHEMARESULTID, schemaResultIdStr);
        }
        // isFile is stored through String.valueOf, so Boolean true becomes "true" and later goes
        // back through Boolean.valueOf.
        if(map.containsKey("isFile")) {
            String isFileStr = String.valueOf(map.get("isFile"));
            getPageCache().put(KEY_ISFILE, isFileStr);
        }
    }

    /**
     * Depth-first search of the form's control tree for the container that directly holds the
     * panel control. Nested containers are searched before later siblings, and the first match
     * wins.
     */
    private String getCustomParent(Container container){
        for (Control c : container.getItems()){
            if (c instanceof Container){
                String hasCustomAp =  getCustomParent((Container)c);
                if (StringUtils.isNotEmpty(hasCustomAp)){
                    return hasCustomAp;
                }
            }else {
                if (getSmartPanelKey().equals(c.getKey())){
                    return container.getKey();
                }
            }
        }
        // An empty string means the panel was not found in this container's subtree.
        return "";
    }


    /**
     * Event name for the invoice image lookup; subclasses may override it.
     */
    protected String getInvoiceEventName() {
        return "searchResult";
    }

    protected String getInvoiceFormId() {
        return "idi_invoiceview";
    }

    protected String getInvoiceFormParameter() {
        return "invoiceresult";
    }

    /**
     * Handles only events raised by the panel control; events from other controls return at once.
     * Event names without a branch here go to highLightCustomEvent.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        logger.info(String.format("customEventArgs's key is %s。 customEventArgs's eventName is %s。 customEventArgs's eventArgs is %s",
            e.getKey(),e.getEventName(),e.getEventArgs()));
        if(!getSmartPanelKey().equalsIgnoreCase(e.getKey())) {
            return;
        }
        if (getInvoiceEventName().equalsIgnoreCase(e.getEventName())) {
            RequestContext ctx = RequestContext.get();
            String invoiceResult = e.getEventArgs();
            if (StringUtils.isNotEmpty(invoiceResult)) {
                // Only the first entry's imageNo is used. viewPhoto returning null leads to a tip
                // asking for an image upload instead of opening a URL.
                List<Map> list = JSON.parseArray(invoiceResult, Map.class);
                String imageNo = (String)list.get(0).get("imageNo");
                String url = ImageServiceHelper.viewPhoto(imageNo, ctx.getUserId(),
                    ctx.getUserName());
                if (url == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("单据无影像，请先上传影像。", "NoPhoto", "bos-ext-data"));
                    return;
                }
                getView().openUrl(url);
            }
        }else if(KEY_ASYNCEXECUTE.equalsIgnoreCase(e.getEventName())
            || KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName())) {
            // These entries were written by sendInvoke, afterDoOperation or a previous updateData
            // on this page.
            String billType = getPageCache().get(KEY_BILLTYPE);
            String billId = getPageCache().get(KEY_BILLID);
            String schemaNumber = getPageCache().get(KEY_SCHEMANUMBER);
            if(StringUtils.isNotEmpty(billType) && StringUtils.isNotEmpty(billId)) {
                // A comma after the first character selects the list path, e.g. "A,B" gives
                // ["A","B"]. "A", or a blank value meaning all schemes, takes the single-number
                // path.
                if(!StringUtils.isBlank(schemaNumber)&& schemaNumber.indexOf(",")>0) {
                    List<String> schemaNumberList = Arrays.asList(schemaNumber.split(","));
                    // isRefresh is true only for the "refreshResult" event.
                    updateSmartPanel(billType, billId,schemaNumberList,
                        KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName()));
                }else {
                    updateSmartPanel(billType, billId, schemaNumber,
                        KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName()));                    
                }                
            }
        } else if ("showBillForm".equalsIgnoreCase(e.getEventName())) {
            String showBillFormResult = e.getEventArgs();
            if (StringUtils.isNotEmpty(showBillFormResult)) {
                // The panel sends billId, entityNumber and an optional highLightKey.
                Map<String, Object> map = JSON.parseObject(showBillFormResult, Map.class);
                Object pkValue = map.get("billId");
                String entityNum = String.valueOf(map.get("entityNumber"));
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
                pkValue = castId(mainType, pkValue);
                logger.info("表单标识：" + entityNum);
                //控制权限
                RequestContext context = RequestContext.get();
                // An org field is found only for org-dimension permission control. Otherwise orgId
                // stays null and the bill opens without a permission check.
                String orgPermField = getOrgField(mainType);
                logger.info("权限控制字段：" + orgPermField);
                Long orgId = null;
                if (StringUtils.isNotEmpty(orgPermField)) {
                    DynamicObject billObj = QueryServiceHelper.queryOne(mainType.getName(), orgPermField, new QFilter[] {
                        new QFilter("id", "=", pkValue) });
                    // Reads the bill's org so the permission check uses the org the bill belongs
                    // to.
                    orgId = billObj.getLong(orgPermField);
                }
                logger.info("单据权限控制字段值：" + orgId);
                // A result above zero from checkPermission counts as permitted.
                boolean permission = orgId == null || PermissionServiceHelper
                    .checkPermission(context.getCurrUserId(), orgId, mainType.getAppId(), entityNum,
                        "47150e89000000ac") > 0;
                // 单据打开
                if (permission) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    billShowParameter.setFormId(entityNum);
                    billShowParameter.setPkId(pkValue);
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(billShowParameter);

                    // After the bill opens, its new page id and the field to highlight are sent to
                    // the panel as action "linkBillHeightVisible"; needDelay comes from
                    // hasChild().
                    String highLightVal = (String)map.get("highLightKey");
                    if(StringUtils.isNotEmpty(highLightVal)){
                        String pageId = billShowParameter.getPageId();
                        Map<String,Object> heightVisibleMap = new HashMap<>(3);
                        heightVisibleMap.put("action","linkBillHeightVisible");
                        heightVisibleMap.put("pageId",pageId);
                        heightVisibleMap.put("highLightKey",highLightVal);
                        heightVisibleMap.put("billType",entityNum);
                        heightVisibleMap.put("billId",String.valueOf(pkValue));
                        heightVisibleMap.put("needDelay",hasChild());
                        // This lookup uses the constant key, not getSmartPanelKey(), so overriding
                        // the key does not change it.
                        CustomControl control = (CustomControl) this.getView().getControl(CUSTOM_CONTROLAP);
                        control.setData(heightVisibleMap);
                    }
                } else {
                    // The denial message names the bill by "billno", or by "number" for base data
                    // types.
                    String field = "billno";
                    if (mainType instanceof BasedataEntityType) {
                        field = "number";
                    }
                    DynamicObject billObj = QueryServiceHelper.queryOne(entityNum, field, new QFilter[] {
                        new QFilter("id", "=", pkValue) });
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "没有单据%s的数据查看权限，请联系管理员。",
                            "SmartPanelPlugin_0", "bos-ext-data"),
                            billObj.getString(field)));
                }
            }
        }else if ("chatYZJ".equalsIgnoreCase(e.getEventName())) {
            String chatYZJParamStr = e.getEventArgs();
            if (StringUtils.isNotEmpty(chatYZJParamStr)) {
                Map<String, Object> map = JSON.parseObject(chatYZJParamStr, Map.class);
                Object userId = map.get("userId");
                List<Long> userList = new ArrayList<>();
                // The user id is converted through its string form, so both numeric and string
                // JSON values become a Long.
                userList.add(Long.valueOf(String.valueOf(userId)));
                UserOperationUtils.chatYZJ(this.getView(), userList);
            }
        }else if ("showInvoiceForm".equals(e.getEventName())) {
            String showInvoiceParamStr = e.getEventArgs();
            logger.info(String.format("进入发票查看操作，参数%s",showInvoiceParamStr));
            if (StringUtils.isNotBlank(showInvoiceParamStr)) {
                Map<String, Object> map = JSON.parseObject(showInvoiceParamStr, Map.class);
                Object serialNo = map.get("serialNo");
                logger.info(String.format("发票序列号%s",serialNo));
                // A blank serial number opens nothing; otherwise the invoice form opens as a
                // read-only modal with "editAllow" false.
                if (serialNo != null && StringUtils.isNotBlank(String.valueOf(serialNo))) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setCustomParam("serialNo", serialNo);
                    showParameter.setCustomParam("editAllow",Boolean.FALSE);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setFormId("rim_inv_collect_edit");
                    showParameter.setCaption(ResManager.loadKDString("发票预览", "IDIFloatLayerFormPlugin_8",
                            "data-idi-formplugin"));
                    getView().showForm(showParameter);
                }
            }
        }else if (KEY_SHOWRISKCHECKDATA.equalsIgnoreCase(e.getEventName())){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("idi_data_riskcheck");
            showParameter.setShowTitle(false);
            // The panel's event argument is passed unchanged as the risk form's "riskData"
            // parameter.
            showParameter.setCustomParam("riskData", e.getEventArgs());
            getView().showForm(showParameter);
        }else if(KEY_SHOWBILLLIST.equalsIgnoreCase(e.getEventName())) {
            showBillListFromHyperlink(e.getEventArgs());
        }else if(KEY_PARALLELRESULT.equalsIgnoreCase(e.getEventName())) {
            // Fetches results of a parallel run already started for the cached bill. Unlike the
            // update paths, it skips the status filter, cacheParam and visibility changes.
            String entityNumber = getPageCache().get(KEY_BILLTYPE);
            String billId = getPageCache().get(KEY_BILLID);
            // The cached bill type is mapped to the entity type id of its form config; a null or
            // empty value is passed on as is.
            String billNumber = entityNumber==null || entityNumber.isEmpty()?entityNumber:FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
            Object pk = castId(billNumber, billId);
            Map<String,Object> paramMap = achieveCustomParamMap();
            Object[] params = new Object[]{pk, billNumber, getBillPageId(),paramMap};
            String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaParallelService",
                "querySchemaResult", params);
            CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
            // An empty or null result leaves the panel unchanged.
            if (result != null && !result.isEmpty()) {
                Map<String,Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);
                resultMap.put(KEY_VERSION, System.nanoTime());
                resultMap.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                control.setData(resultMap);
            }
        } else {
            highLightCustomEvent(e);
        }
    }

    /**
     * Loads the panel in the workflow scene when the scheme detail tab is selected. The tab key
     * comes from "schemetabdetail" in the cache, or "tabpageap_advappscheme" by default, and the
     * bill id from "businesskey". A per-bill flag is set to "T" after a successful load so that
     * selecting the tab again does not rerun the schemes.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        //只处理方案明细页签的切换事件
        String billId = getPageCache().get("businesskey");
        // Read only for the log line below; the comparison uses tabApKey.
        String schemetabDetail = getPageCache().get("schemetabdetail");
        String tabApKey = StringUtils.isNotEmpty(getPageCache().get("schemetabdetail"))
                ?getPageCache().get("schemetabdetail")
                :"tabpageap_advappscheme";
        logger.info(String.format("workflow tabApKey:%s, schemetabdetail:%s, tabkey in event:%s, billId:%s",
                tabApKey, schemetabDetail, evt.getTabKey(), billId));
        if (!tabApKey.equals(evt.getTabKey())) {
            return;
        }

        //已成功加载过结果的单据不再重复刷新
        if (StringUtils.isNotEmpty(billId)) {
            String loadedKey = "idi_customer_page_load_" + billId;
            logger.info(String.format("loadedKey:%s", getPageCache().get(loadedKey)));
            if ("T".equals(getPageCache().get(loadedKey))){
                return;
            }
        }else {
            return;
        }

        String loadedKey = "idi_customer_page_load_" + billId;
        String entitynumber = getPageCache().get("entitynumber");
        String schemaNumber =getPageCache().get("schemenumber");
        logger.info(String.format("workflow entity:%s, billId:%s, schemaNumber: %s", entitynumber, billId, schemaNumber));
        // The entity number, bill id and scheme number must all be cached by the host page; if any
        // is missing nothing is loaded.
        if (StringUtils.isEmpty(entitynumber) || StringUtils.isEmpty(billId) || StringUtils.isEmpty(schemaNumber)) {
            return;
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(castId(entitynumber,billId),entitynumber,"id");
        if (billObj == null) {
            return;
        }
        try {
            boolean resultStatus = false;
            // Comma-joined scheme numbers take the list path, e.g. "A,B"; a single number calls
            // executeSchema directly.
            if (!StringUtils.isBlank(schemaNumber) && schemaNumber.indexOf(",")> 0) {
                List<String> schemaNumberList = Arrays.asList(schemaNumber.split(","));
                resultStatus = updateSmartPanel(billObj,schemaNumberList);
            }else {
                resultStatus = updateData(billObj,schemaNumber);
            }
            // The flag is set only on a true result, so a failed or hidden result is tried again
            // on the next selection.
            if(resultStatus)
            getPageCache().put(loadedKey, "T");
        }catch (Exception e) {
            // Exceptions from loading or the service call are shown as an error notification
            // rather than thrown.
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * After a successful save or submit, the saved id and type are cached, the panel is made
     * visible and sent action "refreshResult". The panel's reply event then reruns the schemes
     * with isRefresh true. The cached scheme number is left untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                List<Object> successIds = operationResult.getSuccessPkIds();
                // A success with no returned ids does nothing.
                if(successIds == null || successIds.isEmpty()) {
                    return;
                }
                // Only the first saved id is used, even when the operation saved several bills.
                String billId = String.valueOf(successIds.get(0));
                IDataModel model = this.getModel();
                String billType = model.getDataEntityType().getName();
                Map<String, String> map = new HashMap<>();
                map.put(KEY_ACTION, KEY_REFRESHRESULT);
                map.put(KEY_VERSION, String.valueOf(System.nanoTime()));
                getPageCache().put(KEY_BILLID, String.valueOf(billId));
                getPageCache().put(KEY_BILLTYPE, billType);
                visibleCustomControl(true);
                CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
                control.setData(map);
            }
        }else if("new".equalsIgnoreCase(operationKey)){
            // A new, unsaved bill has no results, so the panel container is hidden.
            visibleCustomControl(false);
        }
    }

    /**
     * Shows or hides the container that holds the panel rather than the panel control. When no
     * container is found, an empty key is passed to setVisible.
     */
    protected void visibleCustomControl(boolean isVisible){
        FormView view = (FormView)getView();
        FormRoot fr = view.getRootControl();
        String parentKey = getCustomParent(fr);
        this.getView().setVisible(isVisible,parentKey);
    }

    /**
     * Same flow as processResult but with no status filter: any parsed result is cached, shown and
     * returns true; a parse error returns false.
     */
    protected boolean processResultByWorkFlow(String result) {
        logger.info(result);
        CustomControl control = (CustomControl)getView().getControl(getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                cacheParam(map);
                map.put(KEY_VERSION, System.nanoTime());
                visibleCustomControl(true);
                map.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                control.setData(map);
                return true;
            } catch (Exception ex) {
                logger.error(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the bill's data dimension field only when permission is controlled by the "DIM_ORG"
     * dimension, otherwise null; callers treat null as no check.
     */
    private String getOrgField(MainEntityType mainType) {
        String field = null;
        PermissionControlType permCtrlType = mainType.getPermissionControlType();
        if ("DIM_ORG".equals(permCtrlType.getDimension())) {
            field = permCtrlType.getDataDimensionField();
        }
        return field;
    }

    /**
     * Opens a list of the bills linked from the panel. When the bills are org-controlled and the
     * user is neither admin nor super user, each org is checked once and its answer reused. For
     * example, 5 bills in 2 orgs cost 2 permission checks. If any bill is denied, a Yes/No confirm
     * lists the denied orgs and carries the allowed ids to confirmCallBack. Otherwise the list
     * opens filtered to all ids.
     */
    private void showBillListFromHyperlink(String billHoverJson){
        if (StringUtils.isNotEmpty(billHoverJson)) {
            Map<String, Object> map = JSON.parseObject(billHoverJson, new TypeReference<Map<String, Object>>() {
            });
            String entityNumber = String.valueOf(map.get("entityNumber"));
            // billId is itself a JSON string holding the id set, so it is parsed a second time
            // below.
            String billIdJson = (String)map.get("billId");
            Set<Long> billIdSet = JSON.parseObject(billIdJson, new TypeReference<Set<Long>>() {
            });
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            String numberField = "billno";
            if (mainType instanceof BasedataEntityType) {
                numberField = "number";
            }
            String orgPermField = getOrgField(mainType);
            logger.info(String.format("showBillList entityNumber : %s, numberField : %s, orgField : %s",entityNumber,numberField,orgPermField));
            // The filter uses the type's primary key field name rather than a fixed "id".
            String pkField = mainType.getPrimaryKey().getName();
            QFilter billIdsFilter = new QFilter(pkField, "in", billIdSet);
            //控制权限
            Set<Long> noPermissionOrgIdSet = new HashSet<>(4);
            List<Long> noPermissionBillIdList = new ArrayList<>(4);
            List<Long> hasPermissionBillIdList = new ArrayList<>(4);
            Long currUserId = RequestContext.get().getCurrUserId();
            // Admin and super users skip the checks, which leaves the denied set empty and sends
            // them straight to the full list.
            if(StringUtils.isNotEmpty(orgPermField) && !PermissionServiceHelper.isAdminUser(currUserId)
                    && !PermissionServiceHelper.isSuperUser(currUserId)) {
                DynamicObjectCollection allCol = QueryServiceHelper.query(entityNumber,
                    pkField+","+orgPermField, billIdsFilter.toArray());
                Map<Long,Boolean> orgAndPermissionMap = new HashMap<>(allCol.size());
                for (DynamicObject dynamicObject : allCol) {
                    Long orgId = dynamicObject.getLong(orgPermField);
                    Long billPk = dynamicObject.getLong(pkField);
                    boolean hasPermission;
                    // orgAndPermissionMap caches each org's answer, so a repeated org is not
                    // checked again.
                    if (!orgAndPermissionMap.containsKey(orgId)) {
                        hasPermission = PermissionServiceHelper
                            .checkPermission(currUserId, orgId, mainType.getAppId(), entityNumber, "47150e89000000ac") > 0;
                        orgAndPermissionMap.put(orgId,hasPermission);
                    }else {
                        hasPermission = orgAndPermissionMap.get(orgId);
                    }
                    //对单据权限进行检查
                    if(hasPermission) {
                        hasPermissionBillIdList.add(billPk);
                    }else {
                        noPermissionOrgIdSet.add(orgId);
                        noPermissionBillIdList.add(billPk);
                    }
                }
            }
            // Counts are distinct denied orgs and denied bills, e.g. 3 denied bills across 2 orgs
            // fill the message with 2 and 3.
            if (StringUtils.isNotEmpty(orgPermField) && !noPermissionOrgIdSet.isEmpty()) {
                Map<String,String> billData = new HashMap<>(3);
                // The allowed list is omitted when empty; confirmCallBack then falls back to a
                // filter on pk = -1.
                if(!hasPermissionBillIdList.isEmpty())
                    billData.put("hasPermissionBillIdList",JSON.toJSONString(hasPermissionBillIdList));
                billData.put("entityNumber",entityNumber);
                billData.put("pkField",pkField);
                StringBuilder noPermissionOrgName = new StringBuilder();
                // Org names come from "bos_org" and are joined with line breaks as the confirm's
                // detail text.
                QFilter orgIdFilter = new QFilter("id","in",noPermissionOrgIdSet);
                DynamicObjectCollection orgCollection =
                    QueryServiceHelper.query("bos_org", "name", orgIdFilter.toArray());
                for (DynamicObject org : orgCollection) {
                    noPermissionOrgName.append(org.get("name")).append("\r\n");
                }
                String message = String.format(ResManager.loadKDString("您没有以下%1$d个组织的%2$d张单据的查询权限，请确定是否继续查看有权限的单据。",
                    "IDIFloatLayerFormPlugin_9",
                    "data-idi-formplugin"),noPermissionOrgIdSet.size(),noPermissionBillIdList.size());
                // The callback id "showBillList" and the JSON custom value are what
                // confirmCallBack matches and reads.
                this.getView().showConfirm(message,noPermissionOrgName.toString(), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,new ConfirmCallBackListener("showBillList",this),null,JSON.toJSONString(billData));
            }else {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(entityNumber);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setShowTitle(false);
                listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
                this.getView().showForm(listShowParameter);
            }

        }
    }

    /**
     * Handles the Yes answer of the permission confirm by opening a list limited to the allowed
     * bill ids carried in the custom value; a No answer or an empty value opens nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        if ("showBillList".equals(e.getCallBackId())) {
            MessageBoxResult result = e.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                String billDataJson = e.getCustomVaule();
                if (StringUtils.isNotEmpty(billDataJson)) {
                    Map<String,String> billDataMap = JSON.parseObject(billDataJson, new TypeReference<Map<String, String>>() {
                    });
                    String pkField = billDataMap.get("pkField");
                    String hasPermissionBillIdListJson = billDataMap.get("hasPermissionBillIdList");
                    QFilter billIdsFilter;
                    if(StringUtils.isNotEmpty(hasPermissionBillIdListJson)){
                        List<Long> hasPermissionBillIdList = JSON.parseObject(hasPermissionBillIdListJson, new TypeReference<List<Long>>() {
                        });
                        billIdsFilter = new QFilter(pkField, "in", hasPermissionBillIdList);
                    }else{
                       // With no allowed ids the list still opens, filtered on pk = -1.
                       billIdsFilter = new QFilter(pkField, "=", -1L);
                    }
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId(billDataMap.get("entityNumber"));
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setShowTitle(false);
                    listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
                    this.getView().showForm(listShowParameter);
                }
            }
        }
    }

    /**
     * Outside the workflow scene the parent's page id is used. In that scene the id comes from the
     * "billPageId" cache entry.
     */
    @Override
    public String getBillPageId() {
        if(!"wfforpc".equals(getPageCache().get("schemescene"))) {
            return super.getBillPageId();
        }
        String sourceBillPageId = getPageCache().get("billPageId");
        if (StringUtils.isNotBlank(sourceBillPageId)){
            // Spaces are replaced with '+', e.g. "ab c" becomes "ab+c"; a null or blank value is
            // returned unchanged.
            return sourceBillPageId.replaceAll(" ","+");
        }else {
            return sourceBillPageId;
        }
    }

    /**
     * 是否执行ai检验
     */
    protected boolean needExeAiAttachment(){
        return false;
    }

    /**
     * Looks up the entity type by number, then converts as below.
     */
    protected Object castId(String entityNum, Object pkValue) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
        return castId(mainType, pkValue);
    }

    /**
     * Converts the pk to the type of the entity's primary key: long or Long gives Long.valueOf of
     * its string form ("123" becomes 123L), and String gives toString(). Other key types keep the
     * value unchanged. A non-numeric value for a long key throws NumberFormatException.
     */
    protected Object castId(MainEntityType mainType, Object pkValue) {
        Class<?> primaryKeyType = mainType.getPrimaryKey().getPropertyType();
        Object pk = pkValue;
        if (long.class == primaryKeyType || Long.class == primaryKeyType) {
            pk = Long.valueOf(pkValue.toString());
        } else if (String.class == primaryKeyType) {
            pk = pkValue.toString();
        }
        return pk;
    }

    /**
     * Hook added as "needRefreshBtn" to every result sent to the panel; the default is true.
     */
    protected boolean needRefreshBtn() {
        return true;
    }

    /**
     * 构造自定义参数
    * */
    protected Map<String,Object> achieveCustomParamMap(){
        // Built fresh for each service call. The schema id, result id and isFile values are
        // present only after an earlier result on this page was cached by cacheParam, so the first
        // call goes without them.
        boolean needExeAiAttachment = needExeAiAttachment();
        Map<String,Object> paramMap = new HashMap<>(3);
        paramMap.put(KEY_NEEDAIATTACHMENT, needExeAiAttachment);
        paramMap.put(KEY_ISAPPROVAL, isApproval());
        paramMap.put(KEY_ISSSCTASK,isSSCTask());
        paramMap.put(KEY_ISSSCSPECIALTASK,isSSCSpecialTask());
        paramMap.put(KEY_SSCSPECIALTASKID,achieveSSCSpecialTaskId());
        paramMap.put(KEY_WORKFLOWTASKID,achieveWorkFlowTaskId());
        // Cached under "realExeSchemaId" but sent to the service as "schemaId".
        String schemaId = getPageCache().get(KEY_SCHEMAID);
        if(StringUtils.isNotBlank(schemaId)) {
            paramMap.put("schemaId", schemaId);
        }
        String schemaResultId = getPageCache().get(KEY_SCHEMARESULTID);
        if(StringUtils.isNotBlank(schemaResultId)) {
            paramMap.put(KEY_SCHEMARESULTID, schemaResultId);
        }
        String isFileStr = getPageCache().get(KEY_ISFILE);
        if(StringUtils.isNotBlank(isFileStr)) {
            paramMap.put(KEY_ISFILE, Boolean.valueOf(isFileStr));
        }
        return paramMap;
    }
    /**
     * 是否审批场景
     * */
    protected boolean isApproval(){
        return "wfforpc".equals(getPageCache().get("schemescene"));
    }

    /**
     * SSC hooks default to false or null here; subclasses override them to mark SSC tasks in the
     * service parameters.
     */
    protected boolean isSSCTask(){
        return false;
    }

    protected boolean isSSCSpecialTask(){
        return false;
    }

    protected String achieveSSCSpecialTaskId() {
        return null;
    }

    /**
     * Returns the cached "taskid" only in the "wfforpc" scene, when the scheme tab exists and a
     * "businesskey" is cached; otherwise null.
     */
    protected Object achieveWorkFlowTaskId(){
        String schemetabKey =  StringUtils.isNotEmpty(getPageCache().get("schemetab"))
                ? getPageCache().get("schemetab") : "tabap";
        Tab tab = (Tab) getControl(schemetabKey);
        String billId = getPageCache().get("businesskey");
        if("wfforpc".equals(getPageCache().get("schemescene")) && tab!=null && StringUtils.isNotEmpty(billId)) {
            return getPageCache().get("taskid");
        }
        return null;
    }
}
