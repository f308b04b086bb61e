// Stand-in for the attachment-audit service (fi/fgptas: BillAuditService, IModalPreProcessService).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Attachment preprocessing records per bill and attachment templates, set by the host side, and
 * the two services that answer from them.
 */
public final class FgptasService {

    private static final Map<String, List<Map<String, Object>>> RECORDS = new HashMap<>();
    private static final Map<Long, Map<String, Object>> TEMPLATES = new HashMap<>();
    private static final Map<String, String> TIPS = new HashMap<>();

    private FgptasService() {
    }

    /**
     * Host side: sets the preprocessing records of the bill (keys attachTemplate, uniqueId,
     * auditElementStatus, attachName, source, previewUrl, auditElementResult).
     */
    public static void setRecords(Object billPk, List<Map<String, Object>> records) {
        RECORDS.put(String.valueOf(billPk), records);
    }

    /**
     * Host side: sets an attachment template (keys name and details).
     */
    public static void setTemplate(long templateId, Map<String, Object> template) {
        TEMPLATES.put(templateId, template);
    }

    /**
     * Host side: sets the tips the service gives with the bill's preprocessing result.
     */
    public static void setTips(Object billPk, String tips) {
        TIPS.put(String.valueOf(billPk), tips);
    }

    /**
     * Host side: forgets records, templates and tips.
     */
    public static void reset() {
        RECORDS.clear();
        TEMPLATES.clear();
        TIPS.clear();
    }

    /** The bill audit service. */
    public static class BillAuditService {

        /**
         * Processes the bill's attachments again: success when the bill has records, else an
         * error message.
         */
        public Map<String, Object> manualRetryBillAudit(String entityTypeId, Object pk, String scope) {
            Map<String, Object> result = new HashMap<>(2);
            boolean success = RECORDS.containsKey(String.valueOf(pk));
            result.put("success", success);
            if (!success) {
                result.put("errMsg", ResManager.loadKDString("单据没有可处理的附件。", "FgptasService_0", "bos-ext-data"));
            }
            return result;
        }
    }

    /** The preprocessing service. */
    public static class PreProcessService {

        /**
         * The bill's records with canViewAuditElement true, and its tips (viewAuditElementTips)
         * when set; a bill with tips but no records gets canViewAuditElement false; an empty map
         * when the bill has neither.
         */
        public Map<String, Object> getPreProcessResult(Object pk) {
            Map<String, Object> result = new HashMap<>(3);
            List<Map<String, Object>> records = RECORDS.get(String.valueOf(pk));
            String tips = TIPS.get(String.valueOf(pk));
            if (records != null || tips != null) {
                result.put("canViewAuditElement", records != null);
                result.put("data", records == null ? null : new ArrayList<>(records));
                result.put("viewAuditElementTips", tips);
            }
            return result;
        }

        /**
         * The known templates among the ids.
         */
        public Map<Long, Map<String, Object>> queryAuditElement(List<Long> templateIds) {
            Map<Long, Map<String, Object>> found = new LinkedHashMap<>();
            for (Long id : templateIds) {
                if (TEMPLATES.containsKey(id)) {
                    found.put(id, TEMPLATES.get(id));
                }
            }
            return found;
        }
    }
}
