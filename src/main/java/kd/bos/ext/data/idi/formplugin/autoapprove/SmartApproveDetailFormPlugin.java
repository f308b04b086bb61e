/*
 * Shows the insight check results of an auto smart-approve task, keeping only the failed check
 * items. afterCreateNewData calls querySchemaResultAndFilterNoPass. That method reads taskId and
 * nodeType from the form's custom parameters, asks the IDISchemaParallelService business service
 * for the not-passed scheme result, and trims it with buildNotPassTips and isPassRow. The returned
 * map is either the filtered result or a map carrying only notPassMsg. It is pushed, with title
 * and display flags, to the custom control named by the inherited smart panel key.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.data.idi.formplugin.AISmartPanelPlugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 自动智审纯看板界面Plugin，改自AISmartPanelPlugin
 */
public class SmartApproveDetailFormPlugin extends AISmartPanelPlugin {

    private static final Log log = LogFactory.getLog(SmartApproveDetailFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        //查询自动智审检查项结果，过滤掉已通过的检查项，只展示未通过项
        Map<String, Object> notPassMap = querySchemaResultAndFilterNoPass();
        if (notPassMap == null)
        {
            return;
        }

        CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
        notPassMap.put("showNotPassTitle", Boolean.TRUE);
        notPassMap.put("notPassTitle", ResManager.loadKDString("自动智审不通过检查项", "SmartApproveDetailFormPlugin_3",
                "bos-ext-data", new Object[0]));
        // nanoTime gives each payload a different version value, so repeated pushes to the control
        // differ.
        notPassMap.put("version", System.nanoTime());
        notPassMap.put("isPC", true);
        control.setData(notPassMap);
    }

    /**
     * Returns a map with only notPassMsg when taskId is missing, the service call throws, or the
     * result is empty. Otherwise it returns the parsed result map, filtered or annotated.
     */
    protected Map<String, Object> querySchemaResultAndFilterNoPass() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String taskId = (String)customParams.get("taskId");
        if (StringUtils.isEmpty(taskId)) {
            //未找到任务ID,无法展示智审详情。
            Map<String, Object> tipsMap = new HashMap<>(2);
            tipsMap.put("notPassMsg", ResManager.loadKDString("未找到任务ID，无法展示智审详情。",
                    "SmartApproveDetailFormPlugin_0", "bos-ext-data", new Object[0]));
            return tipsMap;
        }

        String nodeType = (String)customParams.get("nodeType");
        String result = "";
        try {
            // nodeType may be null here; it is passed to the service as read.
            result = (String)DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaParallelService",
                    "queryNotPassSchemaResult", new Object[] {nodeType, taskId});
        }
        catch (Exception e) {
            log.error("查询洞察检查项异常" + e.getMessage(), e);
            Map<String, Object> tipsMap = new HashMap<>(2);
            tipsMap.put("notPassMsg", ResManager.loadKDString("查询洞察检查项结果异常，无法展示智审详情。",
                    "SmartApproveDetailFormPlugin_1", "bos-ext-data", new Object[0]));
            return tipsMap;
        }

        if (StringUtils.isNotEmpty(result)) {
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);

            String status = (String)resultMap.get("status");
            String notPassMsg = buildNotPassTips(status);
            // A known failure status returns the map with its message and leaves cardModelList
            // unfiltered.
            if (notPassMsg != null) {
                resultMap.put("notPassMsg", notPassMsg);
                return resultMap;
            }

            List<Map<String, Object>> cardModelList = (List<Map<String, Object>>)resultMap.get("cardModelList");
            if (cardModelList != null) {
                List<Map<String, Object>> filteredCardModelList = new ArrayList<>();
                // Keeps only failed rows per card. For example, a card with rows A (passed) and B
                // (failed) becomes a copy holding only B. A card whose rows all pass, or whose
                // entity is null, is dropped. The card is copied, so the parsed card map itself is
                // not changed.
                for (Map<String, Object> cardModel : cardModelList) {
                    List<Map<String, Object>> entity = (List<Map<String, Object>>)cardModel.get("entity");
                    if (entity != null) {
                        List<Map<String, Object>> filteredEntity = new ArrayList<>();
                        for (Map<String, Object> row : entity) {
                            if (!isPassRow(row)) {
                                //检查项为不通过时才展示
                                filteredEntity.add(row);
                            }
                        }
                        if (!filteredEntity.isEmpty()) {
                            Map<String, Object> filteredCard = new HashMap<>(cardModel);
                            filteredCard.put("entity", filteredEntity);
                            filteredCardModelList.add(filteredCard);
                        }
                    }
                }
                resultMap.put("cardModelList", filteredCardModelList);
            }
            return resultMap;
        }
        else {
            //未查询到洞察检查项结果。
            Map<String, Object> tipsMap = new HashMap<>(2);
            tipsMap.put("notPassMsg", ResManager.loadKDString("未查询到洞察检查项结果。",
                    "SmartApproveDetailFormPlugin_2", "bos-ext-data", new Object[0]));
            return tipsMap;
        }
    }

    /**
     * Returns null for an empty status, for "success" and for unrecognized values, which lets the
     * caller go on to filter the cards.
     */
    private String buildNotPassTips(String status) {
        if (StringUtils.isEmpty(status) || "success".equals(status)) {
            return null;
        }
        switch (status) {
            case "nolicense":
                //请联系管理员配置智能数据洞察许可。
                return ResManager.loadKDString("请联系管理员配置智能数据洞察许可。",
                        "SmartApproveDetailFormPlugin_6", "bos-ext-data", new Object[0]);
            case "nostart":
                //启动条件不满足，请联系管理员。
                return ResManager.loadKDString("启动条件不满足，请联系管理员。",
                        "SmartApproveDetailFormPlugin_5", "bos-ext-data", new Object[0]);
            case "disable":
                //方案被禁用，请联系管理员。
                return ResManager.loadKDString("方案被禁用，请联系管理员。",
                        "SmartApproveDetailFormPlugin_4", "bos-ext-data", new Object[0]);
            case "exception":
                //方案执行异常，请联系管理员。
                return ResManager.loadKDString("方案执行异常，请联系管理员。",
                        "SmartApproveDetailFormPlugin_7", "bos-ext-data", new Object[0]);
            default:
                return null;
        }
    }

    /**
     * A row counts as passed when any mainDesc item has type 2 and an iconName containing "agree".
     * Rows without mainDesc, or without such an item, count as failed and are shown.
     */
    private boolean isPassRow(Map<String, Object> row) {
         List<Map<String, Object>> mainDesc = (List<Map<String, Object>>)row.get("mainDesc");
         if (mainDesc != null) {
              for (Map<String,Object> item : mainDesc) {
                   Integer type = (Integer)item.get("type");
                   if (type != null && type == 2) {
                       String iconName = (String) item.get("iconName");
                       if (iconName != null && iconName.contains("agree")) {
                            return true;
                       }
                   }
              }
         }
         return false;
    }
}
