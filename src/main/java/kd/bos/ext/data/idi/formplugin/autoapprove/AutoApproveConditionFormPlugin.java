/*
 * Lets the user edit one condition row handed over by the parent form and sends the result back.
 * afterCreateNewData parses the conditionJson custom parameter into the scene, condition type and
 * plugin class fields, and into the values field of the first entry row as a comma-wrapped string.
 * On OK, validateRequired checks the fields the chosen type needs, collectConditionJson turns the
 * model back into JSON, and returnData sends it to the parent with rowIndex. Cancel, or any other
 * close, compares the current values with the original JSON through getChangedFieldNames and asks
 * before discarding. A page-cache flag set just before each deliberate close stops beforeClosed
 * from asking a second time.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 智审场景间条件设置表单插件
 * <p>
 * 功能：接收父表单传递的条件JSON数据，渲染到UI控件，
 * 用户在此页面编辑条件后，将JSON数据返回给父表单。
 * </p>
 * <p>
 * 数据流向：
 * 1. 父表单通过CustomParam传入conditionJson（条件JSON字符串）和rowIndex（行索引）
 * 2. afterCreateNewData 事件渲染数据到模型（场景、条件类型、插件类、分录等）
 * 3. 用户编辑后，点击确定返回JSON字符串和rowIndex给父表单
 * </p>
 */
public class AutoApproveConditionFormPlugin extends AbstractFormPlugin {
    
    /**
     * 日志器
     */
    private static final Log logger = LogFactory.getLog(AutoApproveConditionFormPlugin.class);
    
    /**
     * 分录实体标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    
    /**
     * 场景字段标识
     */
    private static final String FIELD_SCENE = "scene";
    
    /**
     * 条件类型字段标识
     */
    private static final String FIELD_CONDITION_TYPE = "conditiontype";
    
    /**
     * 插件类字段标识
     */
    private static final String FIELD_JAVA_PLUGIN = "javaplugin";
    
    /**
     * 分录值字段标识
     */
    private static final String FIELD_ENTRY_VALUES = "values";
    
    /**
     * 自定义参数 Key - 条件JSON
     */
    private static final String PARAM_CONDITION_JSON = "conditionJson";
    
    /**
     * 自定义参数 Key - 行索引
     */
    private static final String PARAM_ROW_INDEX = "rowIndex";
    
    /**
     * 自定义参数 Key - 已排除的值列表（逗号分隔），用于重叠检测
     */
    private static final String PARAM_EXCLUDED_VALUES = "excludedValues";
    
    /**
     * 页面缓存 Key - 跳过关闭确认弹框标识（用于保存成功后解决二次弹框问题）
     */
    private static final String CACHE_SKIP_CLOSE_CONFIRM = "skipCloseConfirm";
    
    /**
     * 按钮标识 - 确定
     */
    private static final String BTN_OK = "btnok";
    
    /**
     * 按钮标识 - 取消
     */
    private static final String BTN_CANCEL = "btncancel";
    
    /**
     * 变更检测弹框回调标识
     */
    private static final String CALLBACK_CANCEL_CONFIRM = "cancelConfirm";
    
    /**
     * 创建新数据后初始化
     * <p>
     * 从自定义参数读取条件JSON，并写入模型。
     * </p>
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 首先从CustomParam获取条件JSON数据
        String conditionJson = getCustomParam(PARAM_CONDITION_JSON);
        // 渲染数据到模型（控件创建后会自动显示）
        renderConditionData(conditionJson);
    }
    
    /**
     * 获取自定义参数值
     *
     * @param key 参数key
     * @return 参数值
     */
    private String getCustomParam(String key) {
        // An absent parameter map or key yields "", so callers treat missing and empty alike; a
        // non-string value comes back as its toString form, so an Integer rowIndex of 3 becomes
        // "3".
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return "";
        }
        Object value = customParams.get(key);
        return value != null ? value.toString() : "";
    }
    
    /**
     * 渲染条件数据到UI
     *
     * @param conditionJson 条件JSON字符串
     */
    private void renderConditionData(String conditionJson) {
        // No JSON, as for a newly added row, leaves every field at its form default.
        if (StringUtils.isEmpty(conditionJson)) {
            return;
        }
        
        try {
            // A malformed string throws here and reaches the catch below, so the dialog still
            // opens, only without the passed data.
            JSONObject json = JSON.parseObject(conditionJson);
            
            // 设置场景
            String scene = json.getString("scene");
            // Keys that are missing or empty are skipped, so the field keeps its default and is
            // never set to null.
            if (StringUtils.isNotEmpty(scene)) {
                getModel().setValue(FIELD_SCENE, scene);
            }
            
            // 设置条件类型
            String type = json.getString("type");
            if (StringUtils.isNotEmpty(type)) {
                getModel().setValue(FIELD_CONDITION_TYPE, type);
            }
            
            // 设置插件类
            String javaClass = json.getString("javaClass");
            if (StringUtils.isNotEmpty(javaClass)) {
                getModel().setValue(FIELD_JAVA_PLUGIN, javaClass);
            }
            
            // 设置分录值（containsResult是字符串数组）
            JSONArray containsResult = json.getJSONArray("containsResult");
            // An absent or empty array leaves the entry untouched; only the first entry row ever
            // holds values.
            if (containsResult != null && !containsResult.isEmpty()) {
                // 将字符串数组转换为逗号分隔的字符串，格式：,100,200,002,
                DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
                if (entryEntity.isEmpty()) {
                    // 如果没有分录行，新增一行
                    entryEntity.addNew();
                }
                DynamicObject row = entryEntity.get(0);
                // Encoding example: ["100","","200"] becomes ",100,200,", with empty items
                // dropped; if every item is empty the builder is still just ",", so length 1
                // stores "". The other methods strip this leading and trailing comma before
                // splitting.
                StringBuilder sb = new StringBuilder(",");
                for (int i = 0; i < containsResult.size(); i++) {
                    String item = containsResult.getString(i);
                    if (StringUtils.isNotEmpty(item)) {
                        sb.append(item).append(",");
                    }
                }
                row.set(FIELD_ENTRY_VALUES, sb.length() > 1 ? sb.toString() : "");
                // 刷新分录
                getView().updateView(ENTRY_ENTITY);
            }
            
        } catch (Exception ex) {
            // Values set before the failure stay in the model; the error is only logged.
            logger.error("renderConditionData error", ex);
        }
    }
    
    /**
     * 从UI收集条件数据为JSON字符串
     *
     * @return JSON字符串
     */
    private String collectConditionJson() {
        // Writes the same keys that renderConditionData reads (scene, type, javaClass,
        // containsResult), putting each model value as returned.
        JSONObject json = new JSONObject();
        
        // 场景
        json.put("scene", getModel().getValue(FIELD_SCENE));
        
        // 条件类型
        json.put("type", getModel().getValue(FIELD_CONDITION_TYPE));
        
        // 插件类
        json.put("javaClass", getModel().getValue(FIELD_JAVA_PLUGIN));
        
        // 分录值转换为字符串数组（containsResult格式：["100","200","002"]）
        JSONArray containsResult = new JSONArray();
        // Only row 0 is read, matching the render step; any further rows are ignored.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!entryEntity.isEmpty()) {
            DynamicObject row = entryEntity.get(0);
            String values = row.getString(FIELD_ENTRY_VALUES);
            if (StringUtils.isNotEmpty(values)) {
                // 移除前后的逗号，然后按逗号分割
                String trimmed = values;
                if (trimmed.startsWith(",")) {
                    trimmed = trimmed.substring(1);
                }
                if (trimmed.endsWith(",")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }
                if (StringUtils.isNotEmpty(trimmed)) {
                    String[] items = trimmed.split(",");
                    for (String item : items) {
                        if (StringUtils.isNotEmpty(item)) {
                            containsResult.add(item);
                        }
                    }
                }
            }
        }
        // containsResult is always present and becomes an empty array when nothing is filled in,
        // which renderConditionData treats as "leave the entry alone".
        json.put("containsResult", containsResult);
        
        return json.toJSONString();
    }
    
    /**
     * 获取发生变更的字段中文名称列表
     * <p>
     * 比较当前表单数据与打开时的初始数据，
     * 若条件类型、插件类或条件设置发生变化则返回非空字符串
     * </p>
     *
     * @return 变更字段名称（用"、"分隔），无变更时返回空字符串
     */
    private String getChangedFieldNames() {
        // 获取初始打开时的条件JSON
        String originalConditionJson = getCustomParam(PARAM_CONDITION_JSON);
        
        // 获取当前表单的值
        String currentType = Objects.toString(getModel().getValue(FIELD_CONDITION_TYPE), "");
        // A null plugin value compares as "", the same default used for a missing original key.
        Object javaPluginValue = getModel().getValue(FIELD_JAVA_PLUGIN);
        String currentJavaClass = javaPluginValue != null ? javaPluginValue.toString() : "";
        
        // 获取当前分录值
        Set<String> currentValuesSet = new HashSet<>();
        // The values are parsed like in collectConditionJson but into a set, so order and repeats
        // do not count: ",200,100," equals an original ["100","200"].
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!entryEntity.isEmpty()) {
            String currentValues = entryEntity.get(0).getString(FIELD_ENTRY_VALUES);
            if (StringUtils.isNotEmpty(currentValues)) {
                String trimmed = currentValues;
                if (trimmed.startsWith(",")) {
                    trimmed = trimmed.substring(1);
                }
                if (trimmed.endsWith(",")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }
                if (StringUtils.isNotEmpty(trimmed)) {
                    for (String item : trimmed.split(",")) {
                        if (StringUtils.isNotEmpty(item)) {
                            currentValuesSet.add(item);
                        }
                    }
                }
            }
        }
        
        // 初始数据
        String originalType = "";
        // The originals default to "" and an empty set, so with no or unparsable original JSON,
        // any non-empty current value is reported as a change.
        String originalJavaClass = "";
        Set<String> originalValuesSet = new HashSet<>();
        
        // 解析初始数据
        if (StringUtils.isNotEmpty(originalConditionJson)) {
            try {
                JSONObject originalJson = JSON.parseObject(originalConditionJson);
                // A missing key is read as "" so that it matches an unset field instead of failing
                // the comparison.
                originalType = originalJson.getString("type") != null ? originalJson.getString("type") : "";
                originalJavaClass = originalJson.getString("javaClass") != null ? originalJson.getString("javaClass") : "";
                JSONArray arr = originalJson.getJSONArray("containsResult");
                if (arr != null && !arr.isEmpty()) {
                    for (int i = 0; i < arr.size(); i++) {
                        String item = arr.getString(i);
                        if (StringUtils.isNotEmpty(item)) {
                            originalValuesSet.add(item);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("getChangedFieldNames error", ex);
            }
        }
        
        // 逐字段比较
        StringBuilder changedFields = new StringBuilder();
        // Each differing field appends its localized label, joined with "、"; for example, a
        // changed type and changed values give "条件类型、条件设置".
        if (!currentType.equals(originalType)) {
            changedFields.append(ResManager.loadKDString("条件类型", "AutoApproveConditionFormPlugin_3", "bos-ext-data", new Object[0]));
        }
        if (!currentJavaClass.equals(originalJavaClass)) {
            if (changedFields.length() > 0) {
                changedFields.append("、");
            }
            changedFields.append(ResManager.loadKDString("插件类", "AutoApproveConditionFormPlugin_4", "bos-ext-data", new Object[0]));
        }
        if (!currentValuesSet.equals(originalValuesSet)) {
            if (changedFields.length() > 0) {
                changedFields.append("、");
            }
            changedFields.append(ResManager.loadKDString("条件设置", "AutoApproveConditionFormPlugin_5", "bos-ext-data", new Object[0]));
        }
        
        return changedFields.toString();
    }
    
    /**
     * 注册控件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons are routed to click, which tells them apart by control key.
        super.registerListener(e);
        // 注册按钮点击事件
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }
    
    /**
     * 按钮点击事件处理
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        
        // OK runs validate, return, set flag, close, in that order. Close fires beforeClosed,
        // which would otherwise see the edited values as unsaved changes, cancel the close and
        // prompt again.
        if (BTN_OK.equals(key)) {
            // 确定按钮：验证必填后返回数据给父表单
            if (!validateRequired()) {
                return;
            }
            // If validation fails, the tip is shown and the dialog stays open without sending
            // anything.
            returnData(collectConditionJson());
            // 保存成功，设置跳过关闭确认标识，避免二次弹框
            getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
            // 直接关闭表单窗口
            getView().close();
        } else if (BTN_CANCEL.equals(key)) {
            // 取消按钮：检测变更并弹框确认
            showChangeConfirmIfNeeded();
        }
    }
    
    /**
     * 验证必填字段
     * <p>
     * 条件类型为1时，条件设置（分录）不能为空，且不能与已排除的值重叠；
     * 条件类型为2时，插件类不能为空。
     * </p>
     *
     * @return true-验证通过，false-验证未通过
     */
    private boolean validateRequired() {
        // Only "1" and "2" have rules; any other type, including an empty one, passes.
        Object typeValue = getModel().getValue(FIELD_CONDITION_TYPE);
        String type = typeValue != null ? typeValue.toString() : "";
        
        // 条件类型1 - 要求填写条件设置（分录不能为空）
        if ("1".equals(type)) {
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            if (entryEntity.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请填写条件设置。", "AutoApproveConditionFormPlugin_0", "bos-ext-data", new Object[0]));
                return false;
            }
            String values = entryEntity.get(0).getString(FIELD_ENTRY_VALUES);
            // A row whose values are "" or just "," counts as not filled in.
            if (StringUtils.isEmpty(values) || ",".equals(values)) {
                getView().showTipNotification(ResManager.loadKDString("请填写条件设置。", "AutoApproveConditionFormPlugin_0", "bos-ext-data", new Object[0]));
                return false;
            }
            
            // 重叠检测：检查当前分录值是否与已排除的值列表存在交集
            String excludedValuesStr = getCustomParam(PARAM_EXCLUDED_VALUES);
            String duplicateValue = checkDuplicateValues(values, excludedValuesStr);
            if (duplicateValue != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("智审场景间条件设置存在重叠：%1$s，请检查。", "AutoApproveConditionFormPlugin_10", "bos-ext-data", new Object[0]), duplicateValue));
                return false;
            }
        } 
        // 条件类型2 - 要求填写插件类
        else if ("2".equals(type)) {
            // For type 2, a null value or one whose text is empty blocks the return.
            Object javaPlugin = getModel().getValue(FIELD_JAVA_PLUGIN);
            if (javaPlugin == null || StringUtils.isEmpty(javaPlugin.toString())) {
                getView().showTipNotification(ResManager.loadKDString("请填写插件类。", "AutoApproveConditionFormPlugin_1", "bos-ext-data", new Object[0]));
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 检查当前分录值是否与已排除的值列表存在交集（重叠检测）
     *
     * @param currentValues     当前分录值（格式：,100,200,002,）
     * @param excludedValuesStr 已排除的值列表（逗号分隔，如 "100,200,300"）
     * @return 重叠的值，无重叠返回null
     */
    private String checkDuplicateValues(String currentValues, String excludedValuesStr) {
        // An empty list, or one made only of commas (its set ends up empty below), disables the
        // overlap check.
        if (StringUtils.isEmpty(excludedValuesStr)) {
            return null;
        }
        
        // 解析已排除的值列表为Set
        String[] excludedArr = excludedValuesStr.split(",");
        Set<String> excludedSet = new HashSet<>();
        for (String item : excludedArr) {
            if (StringUtils.isNotEmpty(item)) {
                excludedSet.add(item);
            }
        }
        
        if (excludedSet.isEmpty()) {
            return null;
        }
        
        // 解析当前分录值
        String trimmed = currentValues;
        if (trimmed.startsWith(",")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith(",")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        
        if (StringUtils.isNotEmpty(trimmed)) {
            String[] items = trimmed.split(",");
            for (String item : items) {
                if (StringUtils.isNotEmpty(item) && excludedSet.contains(item)) {
                    return item;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 确认回调
     *
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the cancel-confirm callback is handled, and only its Yes result acts; No ("返回编辑")
        // just closes the message box and keeps the dialog open with its edits.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        
        if (CALLBACK_CANCEL_CONFIRM.equals(callBackId)) {
            // 用户选择「是」- 直接退出不保存，返回父表单原始数据
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // The original JSON from the custom parameter goes back to the parent, so the row
                // keeps what it had when the dialog opened; the flag is then set so the following
                // close is not intercepted again.
                returnData(getCustomParam(PARAM_CONDITION_JSON));
                // 设置跳过关闭确认标识，避免二次弹框
                getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
                // 直接关闭表单窗口
                getView().close();
            }
        }
    }
    
    /**
     * 判断是否有变更内容，有则弹框询问是否直接退出
     */
    private void showChangeConfirmIfNeeded() {
        // Used by both the Cancel button and beforeClosed. btnNameMaps relabels the Yes and No
        // buttons, and the listener sends the answer to confirmCallBack under
        // CALLBACK_CANCEL_CONFIRM.
        String changedFields = getChangedFieldNames();
        if (StringUtils.isNotEmpty(changedFields)) {
            String title = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "AutoApproveConditionFormPlugin_2", "bos-ext-data", new Object[0]);
            String content = String.format(ResManager.loadKDString("变动字段：%1$s", "AutoApproveConditionFormPlugin_6", "bos-ext-data", new Object[0]), changedFields);
            Map<Integer, String> btnNameMaps = new HashMap<>(4);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "AutoApproveConditionFormPlugin_7", "bos-ext-data", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AutoApproveConditionFormPlugin_8", "bos-ext-data", new Object[0]));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CANCEL_CONFIRM, this);
            getView().showConfirm(title, content, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, btnNameMaps);
        } else {
            // 无变更，直接关闭窗口
            getView().getPageCache().put(CACHE_SKIP_CLOSE_CONFIRM, "true");
            // Because the flag is set first, beforeClosed returns at once, so on this path nothing
            // is returned to the parent.
            getView().close();
        }
    }
    
    /**
     * 窗口关闭前拦截，检测是否有变更内容
     *
     * @param e 窗口关闭事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, including the window's own close button, unless an earlier step set
        // the skip flag.
        super.beforeClosed(e);
        
        // 检查跳过关闭确认标识（保存成功时已设置），避免二次弹框
        String skipConfirm = getView().getPageCache().get(CACHE_SKIP_CLOSE_CONFIRM);
        if ("true".equals(skipConfirm)) {
            return;
        }
        
        // 获取变更字段中文名称列表
        String changedFields = getChangedFieldNames();
        // With changes, the close is cancelled and the prompt shown; its Yes path closes again
        // with the flag set. With no changes, the original JSON is returned so the parent still
        // gets a reply.
        if (StringUtils.isNotEmpty(changedFields)) {
            // 有变更：取消关闭，弹框询问是否直接退出
            e.setCancel(true);
            showChangeConfirmIfNeeded();
        } else {
            // 无变更：正常关闭，返回原始数据
            returnData(getCustomParam(PARAM_CONDITION_JSON));
        }
    }
    
    /**
     * 返回数据给父表单
     *
     * @param conditionJson 条件JSON字符串
     */
    private void returnData(String conditionJson) {
        // 获取行索引
        String rowIndexStr = getCustomParam(PARAM_ROW_INDEX);
        // A missing rowIndex becomes 0; a non-numeric one throws NumberFormatException.
        int rowIndex = StringUtils.isNotEmpty(rowIndexStr) ? Integer.parseInt(rowIndexStr) : 0;
        
        JSONObject returnData = new JSONObject();
        // The payload is a JSONObject holding the row index and the JSON string, not a serialized
        // string.
        returnData.put("rowIndex", rowIndex);
        returnData.put("conditionJson", conditionJson);
        
        getView().returnDataToParent(returnData);
    }
}
