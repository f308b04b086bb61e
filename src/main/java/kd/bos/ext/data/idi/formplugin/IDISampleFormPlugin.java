/*
 * A test form for running an IDI schema against one business bill and showing the result in the
 * smart panel inherited from AISmartPanelPlugin. The user picks an object type and a bill, and may
 * pick a schema; both pickers report back through closedCallBack into model fields. Pressing OK
 * either uses the chosen schema or asks the remote IDISchemaService for a match and runs it. The
 * approve, reject and adjust buttons send the bill id, entity number, page id and the inherited
 * custom parameters to remote result services. The model fields are the state shared by every
 * handler, and the task-flag overrides read their values from them.
 */
package kd.bos.ext.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IDISampleFormPlugin extends AISmartPanelPlugin {
    /**
     * Action ids for the two list pickers; closedCallBack compares them case-insensitively to
     * decide which field the selected row fills.
     */
    private final static String CallBackActionId_ObjectId = "objectid";
    private final static String CallBackActionId_SchemaNumber = "schemanumber";

    private static Log logger = LogFactory.getLog(SmartPanelPlugin.class);

    /**
     * Keys of model fields and buttons on this form; objectid serves both as a field key and, with
     * the same value, as a callback action id.
     */
    private final static String Key_Base_ObjectType = "objecttype";
    private final static String Key_Text_MatchSchemaNumber = "matchschemanumber";
    private final static String Key_Text_ObjectId = "objectid";
    private final static String Key_Text_ObjectNumber = "objectnumber";
    private final static String Key_Text_SchemaNumber = "schemanumber";
    private final static String Key_btn_ok = "btnok";
    private final static String Key_btn_tongguo = "tongguo";
    private final static String Key_btn_bohui = "bohui";
    private final static String Key_btn_ADJUST = "adjust";
    private final static String Key_Text_AREAID = "areaid";
    private final static String Key_Text_DECISIONID = "decisionid";
    private final static String Key_Text_REASON = "reason";
    private final static String Key_Text_ADJUSTSTATUS = "adjuststatus";
    private final static String Key_INT_RULEINDEX = "ruleindex";
    private final static String Key_Text_RULENO = "ruleno";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("bos_entityobject");
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle("cas_paybill", billType);
        getModel().setValue(Key_Base_ObjectType, billObj);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_Text_ObjectId);
        this.addClickListeners(Key_Text_SchemaNumber);
        this.addClickListeners(Key_btn_ok, Key_btn_tongguo, Key_btn_bohui, Key_btn_ADJUST);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        // Dispatches on the clicked control's key, ignoring case.
        if (StringUtils.equalsIgnoreCase(Key_Text_ObjectId, source.getKey())) {
            showBillList();
        } else if (StringUtils.equalsIgnoreCase(Key_Text_SchemaNumber, source.getKey())) {
            showSchemaList();
        } else if (StringUtils.equalsIgnoreCase(Key_btn_ok, source.getKey())) {

            DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
            Object billId = this.getModel().getValue(Key_Text_ObjectId);
            // billId is checked for null before String.valueOf, because String.valueOf(null) gives
            // the non-empty text "null" and would pass the empty check.
            if (objectType == null || billId == null || StringUtils.isEmpty(String.valueOf(billId))
                    || StringUtils.isEmpty(objectType.getString("number"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单据。", "IDISampleFormPlugin_3", "bos-ext-data"));
                return;
            }
            // The panel is made visible before any matching, so it stays shown even when a later
            // step returns early with a tip.
            this.getView().setVisible(true, this.getSmartPanelKey());

            String schemaNumber = (String) this.getModel().getValue(Key_Text_SchemaNumber);
            // An explicitly chosen schema skips matching; it is copied into matchschemanumber and
            // the inherited updateSmartPanel does the rest.
            if (StringUtils.isNotEmpty(schemaNumber)) {
                this.getModel().setValue(Key_Text_MatchSchemaNumber, schemaNumber);
                updateSmartPanel(objectType.getString("number"), billId, schemaNumber, false);
            } else {
                // The full bill is loaded because findMatchSchema takes the bill object itself,
                // not its id.
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId,
                        objectType.getString("number"));
                if (billObj == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("单据不存在。", "IDISampleFormPlugin_0", "bos-ext-data"));
                    return;
                }
                String matchSchemaNumber = null;

                // The service answers with a JSON list of schema maps and only the first one's
                // "number" is used; for '[{"number":"S1"},{"number":"S2"}]' the match is S1.
                String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                        "findMatchSchema", new Object[]{billObj});
                if (StringUtils.isNotEmpty(result)) {
                    List<?> list = SerializationUtils.fromJsonStringToList(result, Map.class);
                    if (list != null && list.size() > 0) {
                        Map map = (Map) list.get(0);
                        if (map != null) {
                            matchSchemaNumber = (String) map.get("number");
                        }
                    }
                }
                // On no match the field is blanked so a number left over from an earlier bill is
                // not shown.
                if (StringUtils.isEmpty(matchSchemaNumber)) {
                    this.getModel().setValue(Key_Text_MatchSchemaNumber, "");
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有匹配的方案。", "IDISampleFormPlugin_1", "bos-ext-data"));
                    return;
                }
                this.getModel().setValue(Key_Text_MatchSchemaNumber, matchSchemaNumber);
                Map<String, Object> extParamMap = this.achieveCustomParamMap();
                // executeSchema returns a JSON object string; an empty result leaves the panel's
                // data unchanged.
                String executeResult = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                        "executeSchema", new Object[]{billId,
                                objectType.getString("number"), matchSchemaNumber,
                                this.getView().getPageId(), extParamMap});

                if (StringUtils.isNotEmpty(executeResult)) {
                    CustomControl control = (CustomControl) this.getView().getControl(this.getSmartPanelKey());
                    try {
                        // A parse or setData failure is only logged, so the user sees no message
                        // and the panel keeps its previous data.
                        Map map = SerializationUtils.fromJsonString(executeResult, Map.class);
                        control.setData(map);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }

                }
            }

        } else if (StringUtils.equalsIgnoreCase(Key_btn_tongguo, source.getKey())) {
            approvalTask();
        } else if (StringUtils.equalsIgnoreCase(Key_btn_bohui, source.getKey())) {
            rejectTask();
        } else if (StringUtils.equalsIgnoreCase(Key_btn_ADJUST, source.getKey())) {
            adjustResult();
        }
    }

    /**
     * 调整智能面板结果
     */
    private void adjustResult() {
        // Unlike approve and reject, this returns silently when the form is not in approval state.
        if (!this.isApproval()) {
            return;
        }
        DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
        Object billId = this.getModel().getValue(Key_Text_ObjectId);
        String pageId = this.getView().getPageId();
        Map<String, Object> extParamMap = this.achieveCustomParamMap();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // The batch service takes a list of item adjustments; this form always sends a single
        // item.
        Map<String, Object> dataMap = new HashMap<String, Object>(5);


        String areaId = (String) this.getModel().getValue(Key_Text_AREAID);
        String decisionId = (String) this.getModel().getValue(Key_Text_DECISIONID);
        String reason = (String) this.getModel().getValue(Key_Text_REASON);
        String adjustStatus = (String) this.getModel().getValue(Key_Text_ADJUSTSTATUS);
        String ruleNo = (String) this.getModel().getValue(Key_Text_RULENO);
        Integer ruleIndex = (Integer) this.getModel().getValue(Key_INT_RULEINDEX);
        // Area id and decision id identify the item to adjust, so both are required before
        // anything is sent.
        if (StringUtils.isEmpty(areaId) || StringUtils.isEmpty(decisionId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入区域ID和决策ID。", "IDISampleFormPlugin_4", "bos-ext-data"));
            return;
        }
        if (StringUtils.isEmpty(reason) || StringUtils.isEmpty(adjustStatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入手工确认原因和手工确认状态。", "IDISampleFormPlugin_5", "bos-ext-data"));
            return;
        }
        dataMap.put("areaId", areaId);
        dataMap.put("itemId", decisionId);
        // A missing rule index is sent as the string "-2" and a missing rule number as an empty
        // string, so every map value is a non-null string.
        dataMap.put("ruleIndex", String.valueOf(ruleIndex == null ? -2 : ruleIndex));
        dataMap.put("ruleNo", ruleNo == null ? "" : ruleNo);
        dataMap.put("adjustReason", reason);
        dataMap.put("passStatus", adjustStatus);
        list.add(dataMap);

        // The service result is cast to Boolean and unboxed into a primitive, so it must come back
        // as a non-null Boolean.
        boolean isAdjusted = (Boolean) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaResultFileService", "batchAdjustItemResult",
                new Object[]{billId, objectType.getString("number"), pageId, list, extParamMap});

        if (isAdjusted) {
            this.getView().showTipNotification("adjust success");
        } else {
            this.getView().showErrorNotification("adjust failed");
        }

    }

    /**
     * 通过请审任务
     */
    private void approvalTask() {
        // Approval calls tempDataToFile on IDISchemaResultFileService, while rejectTask calls the
        // same method name on IDISchemaResultConvertService; otherwise the two paths are
        // identical.
        if (!this.isApproval()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("非审核态", "IDISampleFormPlugin_6", "bos-ext-data"));
            return;
        }
        DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
        Object billId = this.getModel().getValue(Key_Text_ObjectId);
        String pageId = this.getView().getPageId();
        Map<String, Object> extParamMap = this.achieveCustomParamMap();

        boolean isFile = (Boolean) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaResultFileService", "tempDataToFile",
                new Object[]{billId, objectType.getString("number"), pageId, extParamMap});

        if (isFile) {
            // Only a true result is recorded, as the string "true" under "isFile" in the page
            // cache; a false result leaves any earlier entry in place.
            this.getPageCache().put("isFile", String.valueOf(isFile));
        }

    }

    /**
     * 驳回请审任务
     */
    private void rejectTask() {
        // Shares the approval-state guard and message with approvalTask.
        if (!this.isApproval()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("非审核态", "IDISampleFormPlugin_6", "bos-ext-data"));
            return;
        }
        DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
        Object billId = this.getModel().getValue(Key_Text_ObjectId);
        String pageId = this.getView().getPageId();
        Map<String, Object> extParamMap = this.achieveCustomParamMap();

        boolean isFile = (Boolean) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaResultConvertService", "tempDataToFile",
                new Object[]{billId, objectType.getString("number"), pageId, extParamMap});

        // Same page-cache marker as approvalTask, written only when the service returns true.
        if (isFile) {
            this.getPageCache().put("isFile", String.valueOf(isFile));
        }

    }

    private void showBillList() {
        DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
        if (objectType == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象类型。", "IDISampleFormPlugin_2", "bos-ext-data"));
            return;
        }
        // The object type's primary key is the entity number, as the record loaded in
        // afterCreateNewData shows, so it names the list form to open.
        String entityNumber = (String) objectType.getPkValue();

        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        // The list reports its selection through closedCallBack under the objectid action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_ObjectId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showSchemaList() {
        DynamicObject objectType = (DynamicObject) this.getModel().getValue(Key_Base_ObjectType);
        if (objectType == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象类型。", "IDISampleFormPlugin_2", "bos-ext-data"));
            return;
        }
        String entityNumber = (String) objectType.getPkValue();

        // Only schemas whose sourceentitynumber equals the selected entity are listed, so the user
        // cannot pick a schema built for another bill type.
        QFilter filter = new QFilter("sourceentitynumber", "=", entityNumber);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("idi_schema", false);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));
        // The selection comes back through closedCallBack under the schemanumber action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_SchemaNumber);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(CallBackActionId_ObjectId, closedCallBackEvent.getActionId())) {
            // Return data is null or empty when the list closes without a selection, and the
            // fields are then left unchanged.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            if (rows != null && !rows.isEmpty()) {
                // Only the first selected row is used; its primary key fills objectid and its bill
                // number fills objectnumber.
                this.getModel().setValue(Key_Text_ObjectId, rows.get(0).getPrimaryKeyValue());
                this.getModel().setValue(Key_Text_ObjectNumber, rows.get(0).getBillNo());
            }
        } else if (StringUtils.equalsIgnoreCase(CallBackActionId_SchemaNumber, closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            if (rows != null && !rows.isEmpty()) {
                // The schema list row's number is stored, which OK then passes to updateSmartPanel
                // as the chosen schema.
                this.getModel().setValue(Key_Text_SchemaNumber, rows.get(0).getNumber());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Any change of the bill id clears the chosen schema, so a schema picked for one bill is
        // not reused for another.
        if (Key_Text_ObjectId.equals(e.getProperty().getName())) {
            this.getModel().setValue(Key_Text_SchemaNumber, null);
        }
    }

    @Override
    protected boolean isApproval() {
        // The approval flag comes straight from a model field, so the smart panel logic can be
        // tested by toggling it on the form; the value is unboxed and must not be null.
        return (Boolean) this.getModel().getValue("isapproval");
    }

    @Override
    protected boolean isSSCTask() {
        // Reads the shared-service task flag from the form field isssctask.
        return (Boolean) this.getModel().getValue("isssctask");
    }

    @Override
    protected boolean isSSCSpecialTask() {
        // Reads the shared-service special task flag from the form field issscspecialtask.
        return (Boolean) this.getModel().getValue("issscspecialtask");
    }

    @Override
    protected String achieveWorkFlowTaskId() {
        // A non-positive id means no workflow task and yields null; for example 0 gives null and
        // 12 gives "12".
        int workflowtaskid = (Integer) this.getModel().getValue("workflowtaskid");
        return workflowtaskid > 0 ? String.valueOf(workflowtaskid) : null;
    }

    @Override
    protected String achieveSSCSpecialTaskId() {
        // Same rule as the workflow task id: a value above zero becomes its string form, anything
        // else null.
        int sscspecialtaskid = (Integer) this.getModel().getValue("sscspecialtaskid");
        return sscspecialtaskid > 0 ? String.valueOf(sscspecialtaskid) : null;
    }

}
