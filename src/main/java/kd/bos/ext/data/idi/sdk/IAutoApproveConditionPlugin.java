package kd.bos.ext.data.idi.sdk;

import java.util.Map;

/**
 * 自动审核条件扩展插件。
 */
public interface IAutoApproveConditionPlugin {

    /**
     * 判断单据是否满足自动审核要求。
     *
     * @return 满足自动审核返回true，否则返回false
     */
    boolean executeMatch(String entityId, Object billArr, String billNo, long billId, String ruleId, String eventId, Map<String, String> params);

}
