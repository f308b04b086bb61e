/*
 * Edits a three-row auto-approval scene configuration (scenes "1", "2" and "3", one per row),
 * saves it as a config record and hands the record id and a summary text back to the opening page.
 * On creation the config id is parsed from the custom params and either loaded from the config
 * entity or replaced by defaults. The original id, the summary text and a JSON snapshot of the
 * rows are then cached in the page cache. Child modal dialogs edit a row's condition and decision
 * and return a JSON payload with the row index. The OK button validates, saves a new record and
 * returns the new id. Cancel and window close compare the snapshot with the cached one and ask
 * before discarding changes.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 智审场景设置表单插件<br>
 * <ul>
 *     <li>已有配置：通过 customParam 解析配置ID，从后台配置表 idi_autoapprove_config 加载</li>
 *     <li>首次配置：加载默认值</li>
 *     <li>配置保存：保存到 idi_autoapprove_config 表</li>
 * </ul>
 *
 */
public class AutoApproveSceneSettingFormPlugin extends AbstractFormPlugin {
    /**
     * Every catch block in this plugin logs here and carries on. Exceptions are never rethrown, so
     * a failed parse leaves the form usable with partial or default data.
     */
    private static final Log logger = LogFactory.getLog(AutoApproveSceneSettingFormPlugin.class);

    // ---- 事件回调ID ----
    private static final String CALLBACK_CONDITION = "callback_condition";
    /**
     * These action ids travel with each CloseCallBack and are matched in closedCallBack to tell
     * which child dialog has just closed.
     */
    private static final String CALLBACK_DECISION = "callback_decision";

    // ---- 子弹窗标识 ----
    private static final String FORM_DECISION_CONDITION = "idi_decision_condition";
    /**
     * Form ids of the two modal child dialogs opened from click: one for a row's condition and one
     * for its decision item.
     */
    private static final String FORM_DECISION_ITEM = "idi_autoapprove_decision";

    // ---- 智审来源 ----
    private static final String SOURCE_SSC_TASK_BILL = "sscTaskBill";

    // ---- 分组控件 ----
    private static final String PANEL_PARTICIPANT = "fs_participant";

    // ---- 实体字段 ----
    private static final String ENTRY_ENTITY = "entryentity";

    // ---- 后台配置实体 ----
    private static final String CONFIG_ENTITY = "idi_autoapprove_config";

    // ---- 分录字段 ----
    private static final String FIELD_SCENE = "scene";
    /**
     * The condition display text and condition_json move as a pair. The text is what
     * validateRequired checks, the JSON is what gets saved and compared. Clearing the text in
     * propertyChanged also clears the JSON.
     */
    private static final String FIELD_CONDITION = "condition";
    private static final String FIELD_CONDITION_JSON = "condition_json";
    /**
     * decisionitem holds the label and decisionvalue holds the code. Validation, the snapshot and
     * the change check look only at decisionvalue, so a label-only change is not reported.
     */
    private static final String FIELD_DECISION_ITEM = "decisionitem";
    private static final String FIELD_DECISION_VALUE = "decisionvalue";
    /**
     * The opinion cell can hold a String (defaults) or an object read from a saved tag, which is
     * why collectSnapshot handles both shapes.
     */
    private static final String FIELD_OPINION = "opinion";
    /**
     * Rows whose enable flag is false are skipped by validation, the overlap check, the summary
     * text and the excluded-values list.
     */
    private static final String FIELD_ENABLE = "enable";

    // ---- 审批人字段 ----
    private static final String FIELD_APPROVER_NAME = "approveusershow";
    /**
     * Header-level approver fields that sit outside the entry. In collectSnapshot they are stored
     * under the same key strings as the config columns.
     */
    private static final String FIELD_APPROVER_IS_PARTICIPANT = "isparticipant";

    // ---- 后台配置表字段 ----
    private static final String CONFIG_FIELD_NODETYPE = "nodetype";
    /**
     * nodeinfo is written on save from the itemId param. It is not part of CONFIG_SELECT_FIELDS,
     * so it is never read back when a config is loaded.
     */
    private static final String CONFIG_FIELD_NODEINFO = "nodeinfo";
    private static final String CONFIG_FIELD_APPROVER_SHOW = "approveusershow";
    private static final String CONFIG_FIELD_IS_PARTICIPANT = "isparticipant";
    /**
     * The three tag columns each hold one row as JSON, by position: reject = row 0 (scene "1"),
     * topeople = row 1 (scene "2"), consent = row 2 (scene "3").
     */
    private static final String CONFIG_FIELD_REJECT_TAG = "reject_config_tag";
    private static final String CONFIG_FIELD_TOPEOPLE_TAG = "topeople_config_tag";
    private static final String CONFIG_FIELD_CONSENT_TAG = "consent_config_tag";

    // ---- 查询字段列表 ----
    private static final String CONFIG_SELECT_FIELDS =
            "id," + CONFIG_FIELD_NODETYPE + "," + CONFIG_FIELD_APPROVER_SHOW + ","
                    + CONFIG_FIELD_IS_PARTICIPANT + "," + CONFIG_FIELD_REJECT_TAG + ","
                    + CONFIG_FIELD_TOPEOPLE_TAG + "," + CONFIG_FIELD_CONSENT_TAG;

    // ---- 按钮 ----
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Callback id for the discard-changes confirm box, matched in confirmCallBack.
     */
    private static final String CALLBACK_CANCEL_CONFIRM = "cancelConfirm";
    /**
     * Set to "true" in the page cache just before every close the plugin starts itself, so that
     * beforeClosed returns at once instead of checking for changes again.
     */
    private static final String CACHE_SKIP_CLOSE_CONFIRM = "skipCloseConfirm";

    // ---- PageCache Key ----
    private static final String CACHE_ORIGINAL_SNAPSHOT = "originalSnapshot";
    /**
     * Holds the config id as text, or "" when none was given. returnOriginalData sends it back
     * when the user leaves without saving.
     */
    private static final String CACHE_ORIGINAL_SAVE_VALUE = "originalSaveValue";
    /**
     * Summary text computed right after loading. It is returned unchanged on cancel so the parent
     * keeps showing the old value.
     */
    private static final String CACHE_ORIGINAL_SHOW_VALUE = "originalShowValue";

    /**
     * The order here matters: rows are filled first, and only then are the summary text and the
     * snapshot cached, so both describe the loaded state that cancel must restore and that change
     * detection compares against.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 读取 customParam 来判断 是否有已保存的配置数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no custom params only defaults are loaded and no cache key is written. Later the
        // original snapshot is empty while the current one is not, so getChangedFieldNames reports
        // the generic "场景配置" label and returnOriginalData sends "" for both values.
        if (customParams == null) {
            initDefaultValues();
            return;
        }

        String source = (String) customParams.get("source");

        // For the task-bill source the participant group is hidden. The isparticipant value is
        // still saved from whatever the model holds.
        if (SOURCE_SSC_TASK_BILL.equals(source)) {
            this.getView().setVisible(false, PANEL_PARTICIPANT);
        }

        // 1. 从 customParam 解析配置ID，缓存初始值（用于取消时返回原始数据）
        Long configId = getConfigId(customParams, source);
        // The id is cached before loading, so when the record is not found and defaults load
        // instead, cancel still returns this id.
        this.getView().getPageCache().put(CACHE_ORIGINAL_SAVE_VALUE,
                configId != null ? String.valueOf(configId) : "");
        if (configId == null) {
            // 2.1 首次配置，加载默认值
            initDefaultValues();
        } else {
            // 2.2 已有配置，从后台配置表加载
            loadConfigData(configId);
        }

        // 3. 分录的意见字段 禁用
        this.getView().setEnable(false, 1, FIELD_OPINION);

        // 4. 缓存初始的展示值，用于取消时返回原始数据
        this.getView().getPageCache().put(CACHE_ORIGINAL_SHOW_VALUE, buildShowValue());

        // 5. 缓存初始的配置快照（用于变动检测）
        this.getView().getPageCache().put(CACHE_ORIGINAL_SNAPSHOT, collectSnapshot());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both entry fields and both buttons go to click, which dispatches on the control key.
        this.addClickListeners(FIELD_CONDITION, FIELD_DECISION_ITEM, BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        // For the condition dialog, an empty condition_json is replaced by a minimal {"scene":
        // <row scene>, "type": "1"}. When the current row index is out of range, conditionJson
        // stays "" and rowIndex "-1" is sent.
        if (FIELD_CONDITION.equals(source.getKey())) {
            // 点击“设置条件”，弹出条件设置子弹窗
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(ENTRY_ENTITY);

            String conditionJson = "";
            if (row >= 0 && row < entryEntity.size()) {
                conditionJson = entryEntity.get(row).getString(FIELD_CONDITION_JSON);
                if (StringUtils.isEmpty(conditionJson)) {
                    JSONObject defaultCondition = new JSONObject();
                    defaultCondition.put("scene", entryEntity.get(row).getString("scene"));
                    defaultCondition.put("type", "1");
                    conditionJson = defaultCondition.toJSONString();
                }
            }

            // Gives the dialog the containsResult values already used by other enabled rows. With
            // default rows 1 and 2 enabled and row 0 being edited, it gets
            // "preauditretrylimited,hastipsnopass,hasnocontrolnopass,hasexception,failed,nolicense,nostart,other".
            String excludedValues = collectOtherRowsConditionValues(entryEntity, row);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DECISION_CONDITION);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("conditionJson", conditionJson);
            // The row index goes out as text and comes back inside the returned JSON.
            // closedCallBack writes to that index, not to whatever row is current when the dialog
            // closes.
            showParameter.setCustomParam("rowIndex", String.valueOf(row));
            showParameter.setCustomParam("excludedValues", excludedValues);
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_CONDITION));
            this.getView().showForm(showParameter);
        } else if (FIELD_DECISION_ITEM.equals(source.getKey())) {
            // 点击“设置决策项”，弹出决策项设置子弹窗（场景2时不弹出）
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(ENTRY_ENTITY);

            // An out-of-range current row (for example -1 when no row is selected) opens nothing.
            if (row >= 0 && row < entryEntity.size()) {
                String sceneValue = entryEntity.get(row).getString(FIELD_SCENE);
                // Scene "2" rows never get a decision item; validateRequired also skips the
                // decision and opinion checks for them.
                if ("2".equals(sceneValue)) {
                    // 场景2人工审核，不支持设置决策项
                    return;
                }

                String decisionValue = entryEntity.get(row).getString(FIELD_DECISION_VALUE);

                FormShowParameter decisionShowParam = new FormShowParameter();
                decisionShowParam.setFormId(FORM_DECISION_ITEM);
                decisionShowParam.getOpenStyle().setShowType(ShowType.Modal);
                decisionShowParam.setCustomParam("decisionValue", decisionValue);
                decisionShowParam.setCustomParam("rowIndex", String.valueOf(row));
                decisionShowParam.setCloseCallBack(new CloseCallBack(this, CALLBACK_DECISION));

                // Task-bill pages pass a ready-made options list. Other sources derive it from the
                // modelJson and itemId params.
                String pageSource = (String) this.getView().getFormShowParameter().getCustomParam("source");
                String decisionOptions;
                if (SOURCE_SSC_TASK_BILL.equals(pageSource)) {
                    // 智审任务单：决策项列表直接取自页面参数 decisionOptions
                    decisionOptions = (String) this.getView().getFormShowParameter().getCustomParam("decisionOptions");
                } else {
                    // 其他来源：解析流程模型JSON获取决策项列表
                    decisionOptions = getDecisionOptionsJson();
                }
                // A null or empty list is sent as "" so the dialog always receives a string.
                decisionShowParam.setCustomParam("decisionOptions",
                        StringUtils.isNotEmpty(decisionOptions) ? decisionOptions : "");
                this.getView().showForm(decisionShowParam);
            }
        } else if (BTN_OK.equals(source.getKey())) {
            // 校验
            if (!validateRequired()) {
                return;
            }

            // 保存配置数据到 idi_autoapprove_config 表
            Long saveValue = saveConfigData();
            if (saveValue == null) {
                return;
            }

            // 构建展示值
            String showValue = buildShowValue();
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("saveValue", String.valueOf(saveValue));
            resultMap.put("showValue", showValue);

            this.getView().returnDataToParent(resultMap);
            // 标记跳过 beforeClosed 检测，避免确定点击后再弹确认框
            this.getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
            this.getView().close();
        } else if (BTN_CANCEL.equals(source.getKey())) {
            // 触发取消确认检测流程（复用统一方法）
            showChangeConfirmIfNeeded();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, which covers single-cell edits.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        boolean isEmpty = newValue == null || StringUtils.isEmpty(newValue.toString());

        // When the user clears a display field, the hidden partner value in the same row is
        // cleared too, so no stale JSON or decision code is saved under an empty label.
        if (FIELD_CONDITION.equals(fieldKey) && isEmpty) {
            this.getModel().setValue(FIELD_CONDITION_JSON, "", rowIndex);
        } else if (FIELD_DECISION_ITEM.equals(fieldKey) && isEmpty) {
            this.getModel().setValue(FIELD_DECISION_VALUE, "", rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (CALLBACK_CONDITION.equals(event.getActionId())) {
            // A null or empty return means the dialog closed without a result; the row is left
            // unchanged.
            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            String resultJson = returnData.toString();
            if (StringUtils.isEmpty(resultJson)) {
                return;
            }
            try {
                JSONObject resultObj = JSON.parseObject(resultJson);
                // getIntValue yields 0 when rowIndex is absent, so such a payload updates row 0.
                int rowIndex = resultObj.getIntValue("rowIndex");
                String conditionJson = resultObj.getString("conditionJson");

                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection(ENTRY_ENTITY);
                // Indexes outside the entry, such as the -1 sent for no selection, are ignored.
                if (rowIndex >= 0 && rowIndex < entryEntity.size()) {
                    DynamicObject row = entryEntity.get(rowIndex);
                    row.set(FIELD_CONDITION_JSON, conditionJson);

                    // The display text follows the JSON: an empty result clears both, as clearing
                    // the text does in propertyChanged, so the required check sees no condition.
                    if (StringUtils.isNotEmpty(conditionJson)) {
                        // The label comes from the row's scene, not from the dialog. An unknown
                        // scene gives "", which later fails the empty-condition check.
                        row.set(FIELD_CONDITION, getConditionDisplayText(row.getString(FIELD_SCENE)));
                    } else {
                        row.set(FIELD_CONDITION, "");
                    }

                    // The cells were written straight onto the row object, and updateView
                    // refreshes the entry grid so it shows them.
                    this.getView().updateView(ENTRY_ENTITY);

                    // Disables the opinion field again with the same arguments as in
                    // afterCreateNewData, after the entry refresh.
                    this.getView().setEnable(false, 1, FIELD_OPINION);
                }
            } catch (Exception ex) {
                // A payload that is not valid JSON is logged and the row keeps its previous
                // values.
                logger.error("处理条件设置回调失败", ex);
            }
        } else if (CALLBACK_DECISION.equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            String resultJson = returnData.toString();
            if (StringUtils.isEmpty(resultJson)) {
                return;
            }
            try {
                JSONObject resultObj = JSON.parseObject(resultJson);
                int rowIndex = resultObj.getIntValue("rowIndex");
                // A missing key sets the cell to null. With an empty decisionValue, an enabled
                // non-scene-2 row then fails validation.
                String decisionItem = resultObj.getString("decisionItem");
                String decisionValue = resultObj.getString("decisionValue");

                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection(ENTRY_ENTITY);
                if (rowIndex >= 0 && rowIndex < entryEntity.size()) {
                    DynamicObject row = entryEntity.get(rowIndex);
                    row.set(FIELD_DECISION_ITEM, decisionItem);
                    row.set(FIELD_DECISION_VALUE, decisionValue);

                    this.getView().updateView(ENTRY_ENTITY);

                    this.getView().setEnable(false, 1, FIELD_OPINION);
                }
            } catch (Exception ex) {
                logger.error("处理决策项回调失败", ex);
            }
        }
    }

    // ==================== 配置ID获取 ====================

    /**
     * 从 customParam 获取配置ID（后台配置表主键）<br>
     * <ul>
     *     <li>sscTaskBill 来源：customParam["sscTaskBillConfig"] 中的 configId 字段</li>
     *     <li>其他来源：customParam["autosmartapprovesettingValue"]，解析顺序：extAttrValue → scenesetting → saveValue</li>
     * </ul>
     * @param customParams 自定义参数Map
     * @param source 来源标识
     * @return 配置ID，无配置或解析失败返回null
     */
    private Long getConfigId(Map<String, Object> customParams, String source) {
        try {
            // Two input formats. The task-bill source gives {"configId": "..."} directly. Other
            // sources nest the id three levels deep, each level read with getString and parsed
            // again, for example extAttrValue → scenesetting → saveValue "123" → 123L.
            if (SOURCE_SSC_TASK_BILL.equals(source)) {
                // sscTaskBillConfig 已包含 configId
                String sscTaskBillConfig = (String) customParams.get("sscTaskBillConfig");
                if (StringUtils.isEmpty(sscTaskBillConfig)) {
                    return null;
                }
                JSONObject configJson = JSON.parseObject(sscTaskBillConfig);
                String configIdStr = configJson.getString("configId");
                // A non-numeric id makes Long.parseLong throw. The catch below turns that into
                // null, which loads the defaults.
                return StringUtils.isNotEmpty(configIdStr) ? Long.parseLong(configIdStr) : null;
            } else {
                // 按 extAttrValue → scenesetting → saveValue 解析 saveValue
                Object settingValue = customParams.get("autosmartapprovesettingValue");
                if (settingValue == null) {
                    return null;
                }
                JSONObject settingJson;
                // Only a String or a JSONObject is accepted; any other type counts as "no config".
                if (settingValue instanceof String) {
                    settingJson = JSON.parseObject((String) settingValue);
                } else if (settingValue instanceof JSONObject) {
                    settingJson = (JSONObject) settingValue;
                } else {
                    return null;
                }
                String extAttrValue = settingJson.getString("extAttrValue");
                if (StringUtils.isEmpty(extAttrValue)) {
                    return null;
                }
                JSONObject extAttrJson = JSON.parseObject(extAttrValue);
                String sceneSetting = extAttrJson.getString("scenesetting");
                if (StringUtils.isEmpty(sceneSetting)) {
                    return null;
                }
                JSONObject sceneSettingJson = JSON.parseObject(sceneSetting);
                String saveValue = sceneSettingJson.getString("saveValue");
                return StringUtils.isNotEmpty(saveValue) ? Long.parseLong(saveValue) : null;
            }
        } catch (Exception ex) {
            // Any parse failure is treated as first-time configuration, not reported to the user.
            logger.error("解析配置ID失败", ex);
            return null;
        }
    }

    /**
     * 从配置ID查询后台配置表并渲染到分录，查不到时加载默认值
     */
    private void loadConfigData(Long configId) {
        // Looks up a single record by primary key with only the select fields listed above.
        QFilter filter = new QFilter("id", "=", configId);
        DynamicObject configObj = QueryServiceHelper.queryOne(CONFIG_ENTITY,
                CONFIG_SELECT_FIELDS, new QFilter[]{filter});

        // A missing record (for example an id with no row) falls back to defaults, so the form is
        // never left empty.
        if (configObj == null) {
            initDefaultValues();
            return;
        }

        renderConfigData(configObj);
    }

    /**
     * 根据配置对象渲染分录数据
     */
    private void renderConfigData(DynamicObject configObj) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);

        // 确保分录有3行
        while (entryEntity.size() < 3) {
            entryEntity.addNew();
        }

        // 行1 自动驳回
        String rejectTag = configObj.getString(CONFIG_FIELD_REJECT_TAG);
        // 行2 人工审核
        String topeopleTag = configObj.getString(CONFIG_FIELD_TOPEOPLE_TAG);
        // 行3 自动通过
        String consentTag = configObj.getString(CONFIG_FIELD_CONSENT_TAG);

        // The scene value is fixed by position, not read from the tag, so rows always come out as
        // "1", "2", "3" in order.
        renderRowFromTag(entryEntity.get(0), "1", rejectTag);
        renderRowFromTag(entryEntity.get(1), "2", topeopleTag);
        renderRowFromTag(entryEntity.get(2), "3", consentTag);

        this.getView().updateView(ENTRY_ENTITY);

        // 渲染审批人字段
        Object approverShow = configObj.get(CONFIG_FIELD_APPROVER_SHOW);
        // When isparticipant is null in the record, getBoolean's result is written to the model as
        // is.
        Boolean isParticipant = configObj.getBoolean(CONFIG_FIELD_IS_PARTICIPANT);
        // A null approver label falls back to the same default text that initDefaultValues uses.
        this.getModel().setValue(FIELD_APPROVER_NAME,
                approverShow != null ? approverShow : ResManager.loadKDString("自动智审", "AutoApproveSceneSettingFormPlugin_7", "bos-ext-data", new Object[0]));
        this.getModel().setValue(FIELD_APPROVER_IS_PARTICIPANT, isParticipant);
    }

    /**
     * 从 config tag JSON 字段解析并渲染单行分录
     *
     * @param row       分录行对象
     * @param sceneValue 场景值（1/2/3）
     * @param tagJson   config tag字段值（JSON字符串）
     */
    private void renderRowFromTag(DynamicObject row, String sceneValue, String tagJson) {
        // The scene is set before the empty check, so a row with an empty tag still gets its scene
        // while its other cells keep their new-row values.
        row.set(FIELD_SCENE, sceneValue);

        if (StringUtils.isEmpty(tagJson)) {
            return;
        }

        try {
            JSONObject tag = JSON.parseObject(tagJson);

            JSONObject conditionObj = tag.getJSONObject("condition");
            // Only the condition object is stored; its display text is rebuilt from the scene. A
            // tag without a condition leaves the label empty, which fails validation if the row is
            // enabled.
            if (conditionObj != null) {
                row.set(FIELD_CONDITION_JSON, conditionObj.toJSONString());
                row.set(FIELD_CONDITION, getConditionDisplayText(sceneValue));
            }

            row.set(FIELD_DECISION_ITEM, tag.getString("decisionItem"));
            row.set(FIELD_DECISION_VALUE, tag.getString("decisionValue"));
            // The opinion is read as a JSON object. enable uses getBooleanValue, which yields
            // false when the key is missing.
            row.set(FIELD_OPINION, tag.getJSONObject("opinion"));
            row.set(FIELD_ENABLE, tag.getBooleanValue("enable"));
        } catch (Exception ex) {
            // Cells set before a parse failure keep their new values; later ones keep their old
            // values.
            logger.error("解析config tag字段失败, scene=" + sceneValue, ex);
        }
    }

    private String getConditionDisplayText(String sceneValue) {
        // Maps the scene to its condition label. It is used both as the cell text and as the scene
        // name in validation messages; any other value gives "".
        switch (sceneValue) {
            case "1":
                return ResManager.loadKDString("自动驳回条件", "AutoApproveSceneSettingFormPlugin_0", "bos-ext-data", new Object[0]);
            case "2":
                return ResManager.loadKDString("人工审核条件", "AutoApproveSceneSettingFormPlugin_3", "bos-ext-data", new Object[0]);
            case "3":
                return ResManager.loadKDString("自动通过条件", "AutoApproveSceneSettingFormPlugin_4", "bos-ext-data", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 解析流程模型JSON，返回当前节点（itemId）的决策项列表JSON字符串，用于传递给决策项设置子弹窗<br>
     * 字段对应：<br>
     * decisionItem -> name,
     * decisionValue -> number,
     * auditType -> decisionScene
     *
     * @return 决策项列表JSON字符串，无数据或解析失败返回空串
     */
    private String getDecisionOptionsJson() {
        // Needs both modelJson and itemId. Without either, the decision dialog gets "" as its
        // option list.
        String modelJson = (String) this.getView().getFormShowParameter().getCustomParam("modelJson");
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        if (StringUtils.isEmpty(modelJson) || StringUtils.isEmpty(itemId)) {
            return "";
        }
        try {
            JSONObject model = JSON.parseObject(modelJson);
            JSONArray childShapes = model.getJSONArray("childShapes");
            if (childShapes == null) {
                return "";
            }
            // Scans the top-level childShapes only, skipping shapes that have no properties
            // object.
            for (int i = 0; i < childShapes.size(); i++) {
                JSONObject shape = childShapes.getJSONObject(i);
                JSONObject properties = shape.getJSONObject("properties");
                if (properties == null) {
                    continue;
                }
                String shapeItemId = properties.getString("itemId");
                // The first shape whose itemId matches decides the result. If it has no
                // decisionOptions, "" is returned without looking at later shapes.
                if (itemId.equals(shapeItemId)) {
                    JSONArray decisionOptions = properties.getJSONArray("decisionOptions");
                    if (decisionOptions == null) {
                        return "";
                    }
                    // 将流程JSON中的name/number/decisionScene映射为decisionItem/decisionValue/auditType
                    JSONArray result = new JSONArray();
                    for (int j = 0; j < decisionOptions.size(); j++) {
                        JSONObject option = decisionOptions.getJSONObject(j);
                        JSONObject converted = new JSONObject();
                        // For example {"name":"同意","number":"Consent","decisionScene":x} becomes
                        // {"decisionItem":"同意","decisionValue":"Consent","auditType":x}. This is
                        // the same pair of keys the decision callback writes into the row.
                        converted.put("decisionItem", option.getString("name"));
                        converted.put("decisionValue", option.getString("number"));
                        converted.put("auditType", option.getString("decisionScene"));
                        result.add(converted);
                    }
                    return result.toJSONString();
                }
            }
        } catch (Exception ex) {
            logger.error("解析决策项列表失败", ex);
        }
        // Reached when no shape matches or parsing failed.
        return "";
    }

    /**
     * 初始化默认值
     */
    private void initDefaultValues() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);

        // Uses the same fixed layout as renderConfigData: row 0 is scene "1", row 1 is scene "2",
        // row 2 is scene "3".
        while (entryEntity.size() < 3) {
            entryEntity.addNew();
        }

        DynamicObject row1 = entryEntity.get(0);
        row1.set(FIELD_SCENE, "1");
        row1.set(FIELD_CONDITION, ResManager.loadKDString("自动驳回条件", "AutoApproveSceneSettingFormPlugin_0", "bos-ext-data", new Object[0]));
        // Each default condition is type "1" with its own containsResult list. The three lists
        // share no value, so the defaults pass validateConditionNoDuplicate.
        row1.set(FIELD_CONDITION_JSON, "{\"scene\":\"1\",\"type\":\"1\",\"javaClass\":\"\",\"containsResult\":[\"hasstrictnopass\"]}");
        row1.set(FIELD_DECISION_ITEM, ResManager.loadKDString("驳回至已选节点", "AutoApproveSceneSettingFormPlugin_1", "bos-ext-data", new Object[0]));
        row1.set(FIELD_DECISION_VALUE, "Reject");
        row1.set(FIELD_OPINION, ResManager.loadKDString("自动审批不通过", "AutoApproveSceneSettingFormPlugin_2", "bos-ext-data", new Object[0]));
        row1.set(FIELD_ENABLE, true);

        DynamicObject row2 = entryEntity.get(1);
        row2.set(FIELD_SCENE, "2");
        row2.set(FIELD_CONDITION, ResManager.loadKDString("人工审核条件", "AutoApproveSceneSettingFormPlugin_3", "bos-ext-data", new Object[0]));
        row2.set(FIELD_CONDITION_JSON, "{\"scene\":\"2\",\"type\":\"1\",\"javaClass\":\"\",\"containsResult\":[\"preauditretrylimited\",\"hastipsnopass\",\"hasnocontrolnopass\",\"hasexception\",\"failed\",\"nolicense\"]}");
        // Scene 2 gets no decision and no opinion, which matches validateRequired exempting scene
        // 2 from both checks.
        row2.set(FIELD_DECISION_ITEM, "");
        row2.set(FIELD_DECISION_VALUE, "");
        row2.set(FIELD_OPINION, "");
        row2.set(FIELD_ENABLE, true);

        DynamicObject row3 = entryEntity.get(2);
        row3.set(FIELD_SCENE, "3");
        row3.set(FIELD_CONDITION, ResManager.loadKDString("自动通过条件", "AutoApproveSceneSettingFormPlugin_4", "bos-ext-data", new Object[0]));
        row3.set(FIELD_CONDITION_JSON, "{\"scene\":\"3\",\"type\":\"1\",\"javaClass\":\"\",\"containsResult\":[\"nostart\",\"other\"]}");
        row3.set(FIELD_DECISION_ITEM, ResManager.loadKDString("同意", "AutoApproveSceneSettingFormPlugin_5", "bos-ext-data", new Object[0]));
        row3.set(FIELD_DECISION_VALUE, "Consent");
        row3.set(FIELD_OPINION, ResManager.loadKDString("自动审批通过", "AutoApproveSceneSettingFormPlugin_6", "bos-ext-data", new Object[0]));
        row3.set(FIELD_ENABLE, true);

        // Refreshes the grid after the direct writes to the row objects.
        this.getView().updateView(ENTRY_ENTITY);

        this.getModel().setValue(FIELD_APPROVER_NAME, ResManager.loadKDString("自动智审", "AutoApproveSceneSettingFormPlugin_7", "bos-ext-data", new Object[0]));
        // Defaults the approver label to the shared default text and the participant flag to
        // false.
        this.getModel().setValue(FIELD_APPROVER_IS_PARTICIPANT, false);
    }

    // ==================== 保存配置数据 ====================

    /**
     * 保存配置数据到 idi_autoapprove_config 表<br>
     * 将分录中的场景配置分别序列化为JSON，存入对应的 tag 字段
     *
     * @return 保存后的配置主键ID，失败返回null
     */
    private Long saveConfigData() {
        try {
            // A new record is created on every save, rather than the record named by the incoming
            // config id being updated. The parent therefore receives a fresh id each time OK
            // succeeds.
            DynamicObject configObj = BusinessDataServiceHelper.newDynamicObject(CONFIG_ENTITY);

            String source = (String) this.getView().getFormShowParameter().getCustomParam("source");

            // 设置节点类型
            configObj.set(CONFIG_FIELD_NODETYPE, SOURCE_SSC_TASK_BILL.equals(source) ? "2" : "1");

            // 设置节点信息
            String nodeInfo = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
            configObj.set(CONFIG_FIELD_NODEINFO, nodeInfo);

            // 设置审批人信息
            Object approverName = this.getModel().getValue(FIELD_APPROVER_NAME);
            configObj.set(CONFIG_FIELD_APPROVER_SHOW, approverName != null ? approverName.toString() : "");
            Object isParticipant = this.getModel().getValue(FIELD_APPROVER_IS_PARTICIPANT);
            // Boolean.TRUE.equals turns null or a non-Boolean value into false.
            configObj.set(CONFIG_FIELD_IS_PARTICIPANT, Boolean.TRUE.equals(isParticipant));

            // 分别构建每行的 config tag JSON字符串并保存
            configObj.set(CONFIG_FIELD_REJECT_TAG, buildConfigJson(0));
            // Rows are taken by index 0, 1, 2, matching the tag columns that renderConfigData
            // reads back in the same order.
            configObj.set(CONFIG_FIELD_TOPEOPLE_TAG, buildConfigJson(1));
            configObj.set(CONFIG_FIELD_CONSENT_TAG, buildConfigJson(2));

            SaveServiceHelper.save(new DynamicObject[]{configObj});

            // The id is read from the object after the save call and is what the OK handler
            // returns to the parent.
            return configObj.getLong("id");
        } catch (Exception ex) {
            // Any failure while building or saving is logged, shown as a notification, and
            // reported to the caller as null.
            logger.error("saveConfigData error", ex);
            this.getView().showTipNotification(ResManager.loadKDString("保存配置失败。", "AutoApproveSceneSettingFormPlugin_17", "bos-ext-data", new Object[0]));
            return null;
        }
    }

    /**
     * 构建指定行的 config tag JSON字符串<br>
     * 将 condition（从 condition_json 反序列化）、decisionItem、decisionValue、opinion、enable 组合为JSON
     *
     * @param row 行索引（0=规则1, 1=规则2, 2=规则3）
     * @return tag字段值的JSON字符串
     */
    private String buildConfigJson(int row) {
        JSONObject json = new JSONObject();

        // 先取 condition_json，反序列化后再放入 json，避免被序列化为字符串
        String conditionJsonStr = (String) this.getModel().getValue(FIELD_CONDITION_JSON, row);
        // An empty condition_json leaves out the "condition" key. renderRowFromTag then skips the
        // condition, and the loaded row has no condition label.
        if (StringUtils.isNotEmpty(conditionJsonStr)) {
            json.put("condition", JSON.parseObject(conditionJsonStr));
        }

        // A typical result for row 2 is
        // {"condition":{"scene":"3","type":"1",...},"decisionItem":"同意","decisionValue":"Consent","opinion":...,"enable":true}.
        // This is the shape renderRowFromTag parses.
        json.put("decisionItem", (String) this.getModel().getValue(FIELD_DECISION_ITEM, row));
        json.put("decisionValue", (String) this.getModel().getValue(FIELD_DECISION_VALUE, row));

        OrmLocaleValue resValue = (OrmLocaleValue) this.getModel().getValue(FIELD_OPINION, row);
        json.put("opinion", resValue);

        // enable is stored as a primitive boolean, so the loaded row gets true or false.
        json.put("enable", ((Boolean) this.getModel().getValue(FIELD_ENABLE, row)).booleanValue());
        return json.toJSONString();
    }

    // ==================== 配置快照收集 ====================

    /**
     * 收集当前配置的完整快照，用于变动检测
     */
    private String collectSnapshot() {
        JSONObject snapshot = new JSONObject();

        // Keys are "row_0", "row_1" and so on. Each holds conditionJson, decisionValue, opinion
        // text and enable; the two approver values sit at the top level.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            JSONObject rowJson = new JSONObject();
            rowJson.put("conditionJson", row.getString(FIELD_CONDITION_JSON));
            rowJson.put("decisionValue", row.getString(FIELD_DECISION_VALUE));
            Object opinionObj = row.get(FIELD_OPINION);
            String opinionText = "";
            // A multilingual opinion is reduced to its zh_CN text, falling back to the
            // current-locale text, so the comparison works on one plain string.
            if (opinionObj instanceof OrmLocaleValue) {
                opinionText = ((OrmLocaleValue) opinionObj).getLocaleValue_zh_CN();
                if (StringUtils.isEmpty(opinionText)) {
                    opinionText = ((OrmLocaleValue) opinionObj).getLocaleValue();
                }
            } else if (opinionObj != null) {
                opinionText = opinionObj.toString();
            }
            rowJson.put("opinion", opinionText);
            rowJson.put("enable", row.getBoolean(FIELD_ENABLE));
            snapshot.put("row_" + i, rowJson);
        }

        Object approverName = this.getModel().getValue(FIELD_APPROVER_NAME);
        Object isParticipant = this.getModel().getValue(FIELD_APPROVER_IS_PARTICIPANT);
        snapshot.put("approveusershow", approverName != null ? approverName.toString() : "");
        // A null participant flag is written as "false", so null and false compare as equal.
        snapshot.put("isparticipant", isParticipant != null ? isParticipant.toString() : "false");

        return snapshot.toJSONString();
    }

    /**
     * 比较初始快照与当前配置，返回所有变动字段名称
     *
     * @return 变动字段名称（用"、"拼接），如"审批决策第1行条件设值、审批决策第2行决策项"，未变动返回空串
     */
    private String getChangedFieldNames() {
        // Compares the cached snapshot with one taken now. The result feeds both the confirm box
        // text and the decision to ask at all.
        String originalSnapshot = this.getView().getPageCache().get(CACHE_ORIGINAL_SNAPSHOT);
        String currentSnapshot = collectSnapshot();

        // With identical text this returns "" at once. Row-level parsing only happens when the
        // strings differ.
        if (StringUtils.isEmpty(originalSnapshot) && StringUtils.isEmpty(currentSnapshot)) {
            return "";
        }
        // One side missing, for example no cached snapshot when the form opened without custom
        // params, reports the generic "场景配置" label.
        if (StringUtils.isEmpty(originalSnapshot) || StringUtils.isEmpty(currentSnapshot)) {
            return ResManager.loadKDString("场景配置", "AutoApproveSceneSettingFormPlugin_8", "bos-ext-data", new Object[0]);
        }
        if (originalSnapshot.equals(currentSnapshot)) {
            return "";
        }

        StringBuilder changedFields = new StringBuilder();
        try {
            JSONObject original = JSON.parseObject(originalSnapshot);
            JSONObject current = JSON.parseObject(currentSnapshot);

            // Only the first three rows are compared, and a row absent from the original snapshot
            // is skipped.
            for (int i = 0; i < 3; i++) {
                String key = "row_" + i;
                String origRowStr = original.getString(key);
                String currRowStr = current.getString(key);

                // A row whose serialized JSON is unchanged adds nothing. A changed row can add up
                // to four labels.
                if (origRowStr == null || origRowStr.equals(currRowStr)) {
                    continue;
                }

                JSONObject origRowJson = JSON.parseObject(origRowStr);
                JSONObject currRowJson = JSON.parseObject(currRowStr);
                // The row number in labels is 1-based. Changing row 0's decisionValue and its
                // enable flag gives "审批决策第1行决策项、审批决策第1行启用状态".
                String rowPrefix = String.format(ResManager.loadKDString("审批决策第%1$s行", "AutoApproveSceneSettingFormPlugin_21", "bos-ext-data", new Object[0]), (i + 1));

                // Conditions are compared by meaning, so a change only to scene or to key order
                // does not count even though the snapshot strings differ.
                if (isConditionChanged(origRowJson.getString("conditionJson"),
                        currRowJson.getString("conditionJson"))) {
                    if (changedFields.length() > 0) changedFields.append("、");
                    changedFields.append(rowPrefix).append(ResManager.loadKDString("条件设值", "AutoApproveSceneSettingFormPlugin_22", "bos-ext-data", new Object[0]));
                }
                // String.valueOf makes two nulls compare as equal ("null" against "null").
                if (!String.valueOf(origRowJson.getString("decisionValue"))
                        .equals(String.valueOf(currRowJson.getString("decisionValue")))) {
                    if (changedFields.length() > 0) changedFields.append("、");
                    changedFields.append(rowPrefix).append(ResManager.loadKDString("决策项", "AutoApproveSceneSettingFormPlugin_23", "bos-ext-data", new Object[0]));
                }
                if (!String.valueOf(origRowJson.getString("opinion"))
                        .equals(String.valueOf(currRowJson.getString("opinion")))) {
                    if (changedFields.length() > 0) changedFields.append("、");
                    changedFields.append(rowPrefix).append(ResManager.loadKDString("审批意见", "AutoApproveSceneSettingFormPlugin_24", "bos-ext-data", new Object[0]));
                }
                if (!String.valueOf(origRowJson.get("enable"))
                        .equals(String.valueOf(currRowJson.get("enable")))) {
                    if (changedFields.length() > 0) changedFields.append("、");
                    changedFields.append(rowPrefix).append(ResManager.loadKDString("启用状态", "AutoApproveSceneSettingFormPlugin_25", "bos-ext-data", new Object[0]));
                }
            }

            String origApprover = original.getString("approveusershow");
            String currApprover = current.getString("approveusershow");
            // Approver changes are reported only when the original snapshot has the key, which
            // collectSnapshot always writes.
            if (origApprover != null && !origApprover.equals(currApprover)) {
                if (changedFields.length() > 0) changedFields.append("、");
                changedFields.append(ResManager.loadKDString("审批人显示", "AutoApproveSceneSettingFormPlugin_9", "bos-ext-data", new Object[0]));
            }

            String origParticipant = original.getString("isparticipant");
            String currParticipant = current.getString("isparticipant");
            if (origParticipant != null && !origParticipant.equals(currParticipant)) {
                if (changedFields.length() > 0) changedFields.append("、");
                changedFields.append(ResManager.loadKDString("审批人为当前节点参与人", "AutoApproveSceneSettingFormPlugin_10", "bos-ext-data", new Object[0]));
            }
        } catch (Exception ex) {
            // A snapshot that cannot be parsed still counts as changed, so closing asks for
            // confirmation instead of silently discarding.
            logger.error("getChangedFieldNames error", ex);
            return ResManager.loadKDString("场景配置", "AutoApproveSceneSettingFormPlugin_8", "bos-ext-data", new Object[0]);
        }

        return changedFields.toString();
    }

    /**
     * 判断条件JSON是否发生变更（仅比较type及containsResult/javaClass，忽略scene字段）
     */
    private boolean isConditionChanged(String origConditionJson, String currConditionJson) {
        // Both empty counts as unchanged, and exactly one empty counts as changed.
        if (StringUtils.isEmpty(origConditionJson) && StringUtils.isEmpty(currConditionJson)) {
            return false;
        }
        if (StringUtils.isEmpty(origConditionJson) || StringUtils.isEmpty(currConditionJson)) {
            return true;
        }
        try {
            JSONObject origObj = JSON.parseObject(origConditionJson);
            JSONObject currObj = JSON.parseObject(currConditionJson);

            String origType = origObj.getString("type");
            String currType = currObj.getString("type");
            // A different type always counts as a change, whatever the other keys hold.
            if (!String.valueOf(origType).equals(String.valueOf(currType))) {
                return true;
            }

            // Type "2" conditions compare javaClass only. Every other type compares containsResult
            // as JSON text, so order matters: ["nostart","other"] against ["other","nostart"]
            // counts as a change.
            if ("2".equals(origType)) {
                return !String.valueOf(origObj.getString("javaClass"))
                        .equals(String.valueOf(currObj.getString("javaClass")));
            } else {
                return !String.valueOf(origObj.getString("containsResult"))
                        .equals(String.valueOf(currObj.getString("containsResult")));
            }
        } catch (Exception ex) {
            // When either side is not valid JSON, the raw strings are compared.
            return !origConditionJson.equals(currConditionJson);
        }
    }

    /**
     * 校验必填字段<br>
     * 1. 非 sscTaskBill 来源时，校验审批人显示是否填写<br>
     * 2. 至少需要启用一行<br>
     * 3. 启用的行校验条件设置；不为场景2（人工审核）时再校验决策项、智审意见<br>
     * 4. 启用行之间条件不能重叠
     *
     * @return true表示校验通过，false表示校验失败并已弹出提示
     */
    private boolean validateRequired() {
        // Checks run in a fixed order and stop at the first failure, which shows one notification:
        // approver label, at least one enabled row, required cells per enabled row, then overlap.
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        boolean isSscSource = SOURCE_SSC_TASK_BILL.equals(source);
        // 校验一：非智审任务单来源时，审批人显示必填
        if (!isSscSource) {
            Object approverName = this.getModel().getValue(FIELD_APPROVER_NAME);
            // The approver label is required only outside the task-bill source.
            if (approverName == null || StringUtils.isEmpty(approverName.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写审批人显示。", "AutoApproveSceneSettingFormPlugin_11", "bos-ext-data", new Object[0]));
                return false;
            }
        }

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);

        // 校验二：至少需要启用一个
        boolean hasEnabled = false;
        // All rows disabled fails here before any per-row check runs.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (entryEntity.get(i).getBoolean(FIELD_ENABLE)) {
                hasEnabled = true;
                break;
            }
        }
        if (!hasEnabled) {
            this.getView().showTipNotification(ResManager.loadKDString("至少需要启用一行配置。", "AutoApproveSceneSettingFormPlugin_16", "bos-ext-data", new Object[0]));
            return false;
        }

        // 校验逐行必填
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            boolean enable = row.getBoolean(FIELD_ENABLE);

            if (!enable) {
                continue;
            }

            String sceneName = getConditionDisplayText(row.getString(FIELD_SCENE));

            // The display text is checked, not the JSON. propertyChanged and closedCallBack keep
            // the two cleared together, so an empty label means no condition.
            String condition = row.getString(FIELD_CONDITION);
            if (StringUtils.isEmpty(condition)) {
                // Messages use the 1-based row number and the scene's condition label, for example
                // row index 0 gives "第1行“自动驳回条件”".
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行“%2$s”的条件设置不能为空。", "AutoApproveSceneSettingFormPlugin_18", "bos-ext-data", new Object[0]), i + 1, sceneName));
                return false;
            }

            String sceneValue = row.getString(FIELD_SCENE);
            // Scene "2" (manual review) rows need only a condition. The decision value and the
            // opinion are required for scenes "1" and "3" only.
            if (!"2".equals(sceneValue)) {
                String decisionValue = row.getString(FIELD_DECISION_VALUE);
                if (StringUtils.isEmpty(decisionValue)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行“%2$s”的决策项不能为空。", "AutoApproveSceneSettingFormPlugin_19", "bos-ext-data", new Object[0]), i + 1, sceneName));
                    return false;
                }
            }

            if (!"2".equals(sceneValue)) {
                Object opinion = row.get(FIELD_OPINION);
                // An opinion whose text form is empty fails the check the same way as a null one.
                if (opinion == null || StringUtils.isEmpty(opinion.toString())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行“%2$s”的智审意见不能为空。", "AutoApproveSceneSettingFormPlugin_20", "bos-ext-data", new Object[0]), i + 1, sceneName));
                    return false;
                }
            }
        }

        // 校验三：多行同时启用时，条件中 containsResult 的值不能重叠
        if (!validateConditionNoDuplicate(entryEntity)) {
            return false;
        }

        return true;
    }

    /**
     * 校验启用的多行条件中，containsResult 的值是否存在重叠
     *
     * @param entryEntity 分录实体集合
     * @return true表示校验通过（无重叠），false表示校验失败并已弹出提示
     */
    private boolean validateConditionNoDuplicate(DynamicObjectCollection entryEntity) {
        // HashSet.add returns false for a value already seen. For example, row 0
        // ["hasstrictnopass"] and row 2 ["nostart","hasstrictnopass"] fail on the second
        // "hasstrictnopass".
        Set<String> seenValues = new HashSet<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            if (!row.getBoolean(FIELD_ENABLE)) {
                continue;
            }
            String condJson = row.getString(FIELD_CONDITION_JSON);
            if (StringUtils.isEmpty(condJson)) {
                continue;
            }
            try {
                JSONObject json = JSON.parseObject(condJson);
                String type = json.getString("type");
                // Only type "1" conditions list result codes. Other types, a missing list and
                // unparseable JSON are skipped, so they never block the save.
                if (!"1".equals(type)) {
                    continue;
                }
                JSONArray containsResult = json.getJSONArray("containsResult");
                if (containsResult == null) {
                    continue;
                }
                for (int j = 0; j < containsResult.size(); j++) {
                    String item = containsResult.getString(j);
                    if (StringUtils.isNotEmpty(item) && !seenValues.add(item)) {
                        this.getView().showTipNotification(ResManager.loadKDString("智审场景间条件设置存在重叠，请检查。",
                        "AutoApproveConditionFormPlugin_9", "bos-ext-data", new Object[0]));
                        return false;
                    }
                }
            } catch (Exception ex) {
                logger.error("validateConditionNoDuplicate parse error", ex);
            }
        }
        return true;
    }

    // ==================== 取消/退出处理 ====================

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the "直接退出" (Yes) answer acts. Any other answer leaves the form open with its edits.
        super.confirmCallBack(event);
        if (CALLBACK_CANCEL_CONFIRM.equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // "直接退出"：回传原始数据，然后关闭
                returnOriginalData();
                // 标记跳过 beforeClosed 检测，避免重复回传
                this.getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
                // Sends back the cached originals and closes with the skip flag set, so
                // beforeClosed lets this close through.
                this.getView().close();
            }
        }
    }

    /**
     * 统一取消确认流程：检测变更字段，有变动弹Save+YesNo风格确认框，无变动直接关闭
     */
    private void showChangeConfirmIfNeeded() {
        // Shared by the cancel button and beforeClosed. With no changes the original values go
        // back and the form closes at once, without going through the check again.
        String changedFields = getChangedFieldNames();
        // The box lists the changed fields and maps No to "返回编辑" and Yes to "直接退出". The answer
        // arrives in confirmCallBack under CALLBACK_CANCEL_CONFIRM.
        if (StringUtils.isNotEmpty(changedFields)) {
            String title = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "AutoApproveSceneSettingFormPlugin_12", "bos-ext-data", new Object[0]);
            String content = String.format(ResManager.loadKDString("变动字段：%1$s", "AutoApproveSceneSettingFormPlugin_13", "bos-ext-data", new Object[0]), changedFields);
            Map<Integer, String> btnNameMaps = new HashMap<>(4);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "AutoApproveSceneSettingFormPlugin_14", "bos-ext-data", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AutoApproveSceneSettingFormPlugin_15", "bos-ext-data", new Object[0]));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CANCEL_CONFIRM, this);
            this.getView().showConfirm(title, content, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, btnNameMaps);
        } else {
            // 无变动回传原始数据后关闭，标记跳过 beforeClosed 检测
            returnOriginalData();
            this.getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The flag is set by OK, by a cancel with no changes, and by a confirmed exit. Any other
        // close, such as the window's own close, is checked here.
        String skipConfirm = this.getView().getPageCache().get(CACHE_SKIP_CLOSE_CONFIRM);
        if ("true".equals(skipConfirm)) {
            return;
        }
        String changedFields = getChangedFieldNames();
        if (StringUtils.isNotEmpty(changedFields)) {
            // The close is cancelled while the confirm box is shown. If the user confirms,
            // confirmCallBack closes again with the skip flag set.
            e.setCancel(true);
            showChangeConfirmIfNeeded();
        } else {
            // With no changes the close proceeds, and the parent gets the original values instead
            // of nothing.
            returnOriginalData();
        }
    }

    /**
     * 回传缓存的原始数据给父页面
     */
    private void returnOriginalData() {
        // Missing cache entries (the no-custom-params case) are sent as "" so both keys are always
        // present.
        String originalSaveValue = this.getView().getPageCache().get(CACHE_ORIGINAL_SAVE_VALUE);
        String originalShowValue = this.getView().getPageCache().get(CACHE_ORIGINAL_SHOW_VALUE);
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("saveValue", originalSaveValue != null ? originalSaveValue : "");
        resultMap.put("showValue", originalShowValue != null ? originalShowValue : "");
        this.getView().returnDataToParent(resultMap);
    }

    /**
     * 构建展示值，格式：自动驳回；人工审核；自动通过
     *
     * @return 展示值字符串，多个启用配置用"；"连接
     */
    private String buildShowValue() {
        // Joins the labels of enabled rows in row order with "；". All rows disabled gives "".
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRY_ENTITY);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            if (!row.getBoolean(FIELD_ENABLE)) {
                continue;
            }
            if (sb.length() > 0) {
                // The separator is added before the scene label is picked, so an enabled row with
                // an unknown scene leaves a separator with no label after it.
                sb.append("；");
            }
            String sceneValue = row.getString(FIELD_SCENE);
            switch (sceneValue) {
                case "1":
                    sb.append(ResManager.loadKDString("自动驳回", "AutoApproveSceneSettingFormPlugin_26", "bos-ext-data", new Object[0]));
                    break;
                case "2":
                    sb.append(ResManager.loadKDString("人工审核", "AutoApproveSceneSettingFormPlugin_27", "bos-ext-data", new Object[0]));
                    break;
                case "3":
                    sb.append(ResManager.loadKDString("自动通过", "AutoApproveSceneSettingFormPlugin_28", "bos-ext-data", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 收集其他启用行（非当前行）条件JSON中 containsResult 的全部值<br>
     *     用于在设置条件弹窗中排除已经选择的值<br>
     *     若当前行未启用，直接返回空值
     *
     * @param entryEntity 分录实体集合
     * @param currentRow  当前行索引（排除自身）
     * @return containsResult 的值字符串，多个值用 ","分隔
     */
    private String collectOtherRowsConditionValues(DynamicObjectCollection entryEntity, int currentRow) {
        // When the row being edited is disabled, nothing is excluded. An out-of-range index (-1)
        // collects from every enabled row.
        if (currentRow >= 0 && currentRow < entryEntity.size()
                && !entryEntity.get(currentRow).getBoolean(FIELD_ENABLE)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i == currentRow) {
                continue;
            }
            // 只收集启用行的条件值
            if (!entryEntity.get(i).getBoolean(FIELD_ENABLE)) {
                continue;
            }
            String condJson = entryEntity.get(i).getString(FIELD_CONDITION_JSON);
            if (StringUtils.isEmpty(condJson)) {
                continue;
            }
            try {
                JSONObject json = JSON.parseObject(condJson);
                String type = json.getString("type");
                // Only type "1" conditions contribute result codes. Other types, missing lists and
                // unparseable JSON add nothing.
                if (!"1".equals(type)) {
                    // 仅 type 为 1 的条件收集 containsResult
                    continue;
                }
                JSONArray containsResult = json.getJSONArray("containsResult");
                if (containsResult == null) {
                    continue;
                }
                for (int j = 0; j < containsResult.size(); j++) {
                    String item = containsResult.getString(j);
                    if (StringUtils.isNotEmpty(item)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        // Values are joined with "," in row order without removing duplicates. The
                        // default rows 0 and 2 give "hasstrictnopass,nostart,other" when row 1 is
                        // being edited.
                        sb.append(item);
                    }
                }
            } catch (Exception ex) {
                logger.error("collectOtherRowsConditionValues parse error", ex);
            }
        }
        return sb.toString();
    }
}
