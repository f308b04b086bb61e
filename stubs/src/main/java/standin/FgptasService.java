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
     * Host side: forgets records and templates.
     */
    public static void reset() {
        RECORDS.clear();
        TEMPLATES.clear();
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
         * The bill's records with canViewAuditElement true, or an empty map when it has none.
         */
        public Map<String, Object> getPreProcessResult(Object pk) {
            Map<String, Object> result = new HashMap<>(2);
            List<Map<String, Object>> records = RECORDS.get(String.valueOf(pk));
            if (records != null) {
                result.put("canViewAuditElement", true);
                result.put("data", new ArrayList<>(records));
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
