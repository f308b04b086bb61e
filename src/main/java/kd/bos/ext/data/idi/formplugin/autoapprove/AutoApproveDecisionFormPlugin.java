/*
 * Shows decision options passed in by the parent form as an entry list and returns the one the
 * user picks. afterCreateNewData reads the decisionOptions JSON array and the current
 * decisionValue, adds one entry row per option, and stores the index of the row matching the
 * current value in pendingSelectIndex. afterBindData selects that row once the grid is bound and
 * resets the index. On OK, the first selected row's name and number go back to the parent with
 * rowIndex as a JSON string; Cancel closes without returning anything.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 智审决策选择浮窗插件
 * <p>
 * 功能：以分录列表形式展示动态决策项，用户选中后返回到父表单
 * </p>
 * <p>
 * 数据流向：
 * 1. 父表单通过CustomParam传入decisionOptions（决策项JSON数组）和decisionValue（当前决策值）
 * 2. afterCreateNewData 事件渲染数据到分录模型，afterBindData 中选中当前值所在行
 * 3. 用户点击确认，返回选中的决策项名称和值给父表单
 * </p>
 */
public class AutoApproveDecisionFormPlugin extends AbstractFormPlugin {
    
    /**
     * 日志器
     */
    private static final Log logger = LogFactory.getLog(AutoApproveDecisionFormPlugin.class);
    
    /**
     * 分录实体标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    
    /**
     * 名称字段标识
     */
    private static final String FIELD_NAME = "name";
    
    /**
     * 决策值字段标识
     */
    private static final String FIELD_NUMBER = "number";
    
    /**
     * 审批类型字段标识
     */
    private static final String FIELD_AUDIT_TYPE = "audittype";
    
    /**
     * 按钮标识 - 确认
     */
    private static final String BTN_OK = "btnok";
    
    /**
     * 按钮标识 - 取消
     */
    private static final String BTN_CANCEL = "btncancel";
    
    /**
     * 待选中行索引（渲染时保存，绑定数据后选中）
     */
    private int pendingSelectIndex = -1;
    
    /**
     * 创建新数据后初始化
     * <p>
     * 渲染决策项到分录模型；行选中需等到 afterBindData 中执行。
     * </p>
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both parameters are cast to String, so a non-string value throws ClassCastException; a
        // null options parameter makes rendering a no-op.
        String decisionOptionsJson = (String) this.getView().getFormShowParameter().getCustomParam("decisionOptions");
        String currentDecisionValue = (String) this.getView().getFormShowParameter().getCustomParam("decisionValue");
        this.renderDecisionOptions(decisionOptionsJson, currentDecisionValue);
    }
    
    /**
     * 绑定数据完成后选中分录行
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows are only selected here, after binding, because selecting during afterCreateNewData
        // would act before the grid shows them. Resetting to -1 stops a later bind from selecting
        // the row again.
        if (pendingSelectIndex >= 0) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            entryGrid.selectRows(pendingSelectIndex);
            pendingSelectIndex = -1;
        }
    }
    
    /**
     * 注册事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }
    
    /**
     * 按钮点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            // 获取用户选中的分录行
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            // If several rows are selected, only the first index is used.
            int[] selectedRows = entryGrid.getSelectRows();
            
            // 校验：必须选中至少一行
            if (selectedRows == null || selectedRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个决策项。", "AutoApproveDecisionFormPlugin_0", "bos-ext-data", new Object[0]));
                return;
            }
            
            // 取首个选中行的数据
            int selectedRow = selectedRows[0];
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(ENTRY_ENTITY);
            // The grid's selected index is used directly as the model index, so it relies on both
            // keeping the same row order.
            DynamicObject row = entryEntity.get(selectedRow);
            // name 为显示值，number 为决策值
            String selectedName = row.getString(FIELD_NAME);
            String selectedNumber = row.getString(FIELD_NUMBER);
            
            // 校验：number 不能为空
            if (StringUtils.isEmpty(selectedNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一个决策项。", "AutoApproveDecisionFormPlugin_0", "bos-ext-data", new Object[0]));
                return;
            }
            
            // 构建返回数据
            String rowIndex = (String) this.getView().getFormShowParameter().getCustomParam("rowIndex");
            JSONObject result = new JSONObject();
            result.put("rowIndex", Integer.parseInt(rowIndex));
            result.put("decisionItem", selectedName);
            result.put("decisionValue", selectedNumber);
            // The result is sent as a serialized JSON string, unlike the condition dialog, which
            // sends a JSONObject.
            this.getView().returnDataToParent(result.toJSONString());
            this.getView().close();
        } else if (BTN_CANCEL.equals(source.getKey())) {
            // Cancel closes without calling returnDataToParent, so the parent receives no data.
            this.getView().close();
        }
    }
    
    /**
     * 渲染决策项列表到分录模型，并记录当前选中的决策值
     * <p>
     * 选中操作记录到 pendingSelectIndex，等绑定数据完成后再执行。
     * </p>
     *
     * @param decisionOptionsJson 决策项JSON字符串
     * @param currentDecisionValue 当前决策值（number）
     */
    private void renderDecisionOptions(String decisionOptionsJson, String currentDecisionValue) {
        if (StringUtils.isEmpty(decisionOptionsJson)) {
            return;
        }
        
        try {
            // Each array element must be an object; its decisionItem, decisionValue and auditType
            // keys fill the name, number and audittype columns in that order.
            JSONArray options = JSON.parseArray(decisionOptionsJson);
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(ENTRY_ENTITY);
            
            int selectedRowIndex = -1;
            for (int i = 0; i < options.size(); i++) {
                JSONObject option = options.getJSONObject(i);
                
                DynamicObject row = entryEntity.addNew();
                row.set(FIELD_NAME, option.getString("decisionItem"));
                row.set(FIELD_NUMBER, option.getString("decisionValue"));
                row.set(FIELD_AUDIT_TYPE, option.getString("auditType"));
                
                // 记录当前决策值对应的行索引（决策值缺失的项不参与匹配）
                String number = option.getString("decisionValue");
                // If several options share the current value, the last one wins; a null current
                // value matches none, because equals(null) is false.
                if (number != null && number.equals(currentDecisionValue)) {
                    selectedRowIndex = i;
                }
            }
            
            // 刷新分录视图
            this.getView().updateView(ENTRY_ENTITY);
            
            // 记录待选中的行索引，等 afterBindData 后再执行 selectRows
            if (selectedRowIndex >= 0) {
                pendingSelectIndex = selectedRowIndex;
            }
            
        } catch (Exception ex) {
            // Rows added before the failure remain, and no row selection is recorded.
            logger.error("渲染决策项列表失败", ex);
        }
    }
}
