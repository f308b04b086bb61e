// Stand-in for the IDI insight service (data/idi: IDISchemaService, IDISchemaParallelService,
// IDISchemaResultFileService, IDISchemaResultConvertService). The insight engine is not rebuilt.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * State of the insight engine stand-in. Schemes are {@code idi_schema} rows (number, name,
 * sourceentitynumber); what the engine concludes for a scheme (one result JSON) is set by the
 * host side. A scheme applies to a bill when its sourceentitynumber is the bill's entity and the
 * bill is stored. Each run's result is the conclusion plus schemaId, schemaResultId and isFile,
 * kept for its page id and its task id. The nested classes are the four services.
 */
public final class IdiService {

    private static final String NO_MATCH = "{\"status\":\"nomatch\"}";

    private static final Map<String, String> CONCLUSIONS = new HashMap<>();
    private static final Map<String, Kept> BY_PAGE = new HashMap<>();
    private static final Map<String, Kept> BY_TASK = new HashMap<>();
    private static final Set<String> FILED_PAGES = new HashSet<>();
    private static long lastResultId;

    private IdiService() {
    }

    /**
     * Host side: sets what the engine concludes for the scheme (a result JSON such as
     * {"status":"succeed","controlStatus":"force","title":"T","content":["a"]}).
     */
    public static void setConclusion(String schemeNumber, String json) {
        CONCLUSIONS.put(schemeNumber, json);
    }

    /**
     * Host side: forgets conclusions, kept results and filing.
     */
    public static void reset() {
        CONCLUSIONS.clear();
        BY_PAGE.clear();
        BY_TASK.clear();
        FILED_PAGES.clear();
        lastResultId = 0;
    }

    /** A result of one run and the page it was run for. */
    private static final class Kept {
        private final JSONObject result;
        private final String pageId;

        private Kept(JSONObject result, String pageId) {
            this.result = result;
            this.pageId = pageId;
        }

        /** The result with isFile telling whether its page's result was filed. */
        private String json() {
            result.put("isFile", pageId != null && FILED_PAGES.contains(pageId));
            return result.toJSONString();
        }
    }

    /** The idi_schema rows whose source entity is the entity, in store order. */
    private static List<DynamicObject> schemes(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entity != null && !entity.isEmpty()) {
            rows.addAll(QueryServiceHelper.query("idi_schema", "id,number,name,sourceentitynumber",
                    new QFilter[] {new QFilter("sourceentitynumber", "=", entity)}));
        }
        return rows;
    }

    /**
     * The first scheme that applies to the stored bill: the first listed one, or with an empty
     * list (when allowed) the first one of the entity; null when none applies.
     */
    private static DynamicObject pick(Object billId, String entity, Collection<String> numbers, boolean emptyMeansAll) {
        List<DynamicObject> rows = schemes(entity);
        if (rows.isEmpty() || billId == null || !QueryServiceHelper.exists(entity, billId)) {
            return null;
        }
        return first(rows, numbers, emptyMeansAll);
    }

    /** The first row listed in numbers, or the first row when the list is empty and allowed. */
    private static DynamicObject first(List<DynamicObject> rows, Collection<String> numbers, boolean emptyMeansAll) {
        if (numbers == null || numbers.isEmpty()) {
            return emptyMeansAll && !rows.isEmpty() ? rows.get(0) : null;
        }
        for (String number : numbers) {
            for (DynamicObject row : rows) {
                if (row.getString("number").equals(number)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The conclusion set for the scheme; a scheme without one is a set-up fault. */
    private static String conclusion(DynamicObject scheme) {
        String number = scheme.getString("number");
        String json = CONCLUSIONS.get(number);
        if (json == null) {
            throw new IllegalStateException("No conclusion set for scheme " + number);
        }
        return json;
    }

    /** The conclusion of the scheme, or "" without a scheme. */
    private static String control(DynamicObject scheme) {
        return scheme == null ? "" : conclusion(scheme);
    }

    /**
     * Runs the scheme for the page: the conclusion plus schemaId, a new schemaResultId and isFile,
     * kept for the page id and the task id of the params; nomatch without a scheme.
     */
    private static String run(DynamicObject scheme, String pageId, Map<String, Object> params) {
        if (scheme == null) {
            return NO_MATCH;
        }
        JSONObject result = JSON.parseObject(conclusion(scheme));
        result.put("schemaId", String.valueOf(scheme.get("id")));
        result.put("schemaResultId", String.valueOf(++lastResultId));
        Kept kept = new Kept(result, pageId);
        if (pageId != null) {
            BY_PAGE.put(pageId, kept);
        }
        String taskId = taskId(params);
        if (taskId != null) {
            BY_TASK.put(taskId, kept);
        }
        return kept.json();
    }

    /** The workFlowTaskId of the params, else its sscSpecialTaskId, else null. */
    private static String taskId(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        for (String key : new String[] {"workFlowTaskId", "sscSpecialTaskId"}) {
            Object value = params.get(key);
            if (value != null && !String.valueOf(value).isEmpty()) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /** The kept result as JSON, or "". */
    private static String shown(Kept kept) {
        return kept == null ? "" : kept.json();
    }

    /** Entity name of a bill. */
    private static String entityOf(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    /**
     * Reads back the bill cached under the key: Base64 of its Java serialization, gzipped when
     * compressed; null when the key holds nothing.
     */
    private static DynamicObject cachedBill(String key, boolean compressed) {
        String text = MemoryCache.get(key);
        if (text == null) {
            return null;
        }
        try {
            InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(text));
            if (compressed) {
                in = new GZIPInputStream(in);
            }
            try (ObjectInputStream objects = new ObjectInputStream(in)) {
                return (DynamicObject) objects.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the bill cached under " + key, e);
        }
    }

    /** Runs the first scheme of the entity for the bill. */
    private static String runFirst(Object billId, String entity, String pageId, Map<String, Object> params) {
        return run(pick(billId, entity, null, true), pageId, params);
    }

    /** Runs the first listed scheme that applies, or the first scheme of the entity without a list. */
    private static String runListed(Object billId, String entity, List<String> numbers, String pageId,
            Map<String, Object> params) {
        return run(pick(billId, entity, numbers, true), pageId, params);
    }

    /** Runs the named scheme when it applies. */
    private static String runOne(Object billId, String entity, String number, String pageId,
            Map<String, Object> params) {
        List<String> numbers = new ArrayList<>(1);
        numbers.add(number);
        return run(pick(billId, entity, numbers, false), pageId, params);
    }

    /** Files the result kept for the page: true when there is one. */
    private static Boolean file(String pageId) {
        if (!BY_PAGE.containsKey(pageId)) {
            return false;
        }
        FILED_PAGES.add(pageId);
        return true;
    }

    /** The IDISchemaService. */
    public static class SchemaService {

        /**
         * For each cache key: the conclusion of the first scheme for the cached bill's entity,
         * else "".
         */
        public List<String> batchBillControlBySerial(List<String> cacheKeys, Map<String, Object> ext) {
            Object compressed = ext == null ? null : ext.get("needDecompressCacheKey");
            List<String> results = new ArrayList<>(cacheKeys.size());
            for (String key : cacheKeys) {
                DynamicObject bill = cachedBill(key, compressed instanceof Set && ((Set<?>) compressed).contains(key));
                results.add(bill == null ? "" : control(first(schemes(entityOf(bill)), null, true)));
            }
            return results;
        }

        /**
         * The conclusion of the first scheme that applies to the bill, else "".
         */
        public String billControl(DynamicObject bill) {
            return control(pick(bill.getPkValue(), entityOf(bill), null, true));
        }

        /**
         * The conclusion of the first listed scheme that applies to the bill, else "".
         */
        public String billControl(Long billId, String entityNumber, List<String> schemaNumbers) {
            return control(pick(billId, entityNumber, schemaNumbers, false));
        }

        /**
         * The conclusion of the first listed scheme that applies to the bill, else "".
         */
        public String getSchemaSummary(DynamicObject bill, List<String> schemaNumbers) {
            return control(pick(bill.getPkValue(), entityOf(bill), schemaNumbers, false));
        }

        /**
         * JSON list of {number} of the schemes that apply to the bill.
         */
        public String findMatchSchema(DynamicObject bill) {
            JSONArray list = new JSONArray();
            String entity = entityOf(bill);
            if (QueryServiceHelper.exists(entity, bill.getPkValue())) {
                for (DynamicObject row : schemes(entity)) {
                    JSONObject item = new JSONObject();
                    item.put("number", row.getString("number"));
                    list.add(item);
                }
            }
            return list.toJSONString();
        }

        /** Runs the named scheme. */
        public String executeSchema(Object billId, String entityNumber, String schemaNumber, String pageId,
                Map<String, Object> params) {
            return runOne(billId, entityNumber, schemaNumber, pageId, params);
        }

        /** Runs the first listed scheme that applies. */
        public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId,
                Map<String, Object> params) {
            return runListed(billId, billType, schemaNumbers, pageId, params);
        }

        /** Runs the first scheme of the entity. */
        public String executeSchemaByPageId(Object billId, String billType, String pageId, Map<String, Object> params) {
            return runFirst(billId, billType, pageId, params);
        }

        /** The result kept for the page, else "". */
        public String renderLastResult(Object pk, String billType, String schemaNumber, String pageId,
                Map<String, Object> params) {
            return shown(BY_PAGE.get(pageId));
        }

        /** Saves an adjustment of the task's result: true when a result is kept for the task. */
        public Boolean saveAdjustResult(String taskId, String highLightAttr, String passStatus, String adjustReason,
                String source) {
            return BY_TASK.containsKey(taskId);
        }
    }

    /** The IDISchemaParallelService. */
    public static class ParallelService {

        /** Runs the first listed scheme that applies. */
        public String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId,
                Map<String, Object> params) {
            return runListed(billId, billType, schemaNumbers, pageId, params);
        }

        /** Runs the named scheme. */
        public String executeSchema(Object billId, String billType, String schemaNumber, String pageId,
                Map<String, Object> params) {
            return runOne(billId, billType, schemaNumber, pageId, params);
        }

        /** Runs the first scheme of the entity. */
        public String executeSchemaByBillId(Object billId, String billType, String pageId, Map<String, Object> params) {
            return runFirst(billId, billType, pageId, params);
        }

        /** The result kept for the page, else "". */
        public String querySchemaResult(Object pk, String entityTypeId, String billPageId, Map<String, Object> params) {
            return shown(BY_PAGE.get(billPageId));
        }

        /** The result kept for the task, else "". */
        public String queryNotPassSchemaResult(String nodeType, String taskId) {
            return shown(BY_TASK.get(taskId));
        }
    }

    /** The IDISchemaResultFileService. */
    public static class ResultFileService {

        /**
         * Adjusts items of the page's result: true when a result is kept for the page and every
         * item names its areaId and itemId.
         */
        public Boolean batchAdjustItemResult(Object billId, String entityNumber, String pageId,
                List<Map<String, Object>> items, Map<String, Object> params) {
            for (Map<String, Object> item : items) {
                if (isBlank(item.get("areaId")) || isBlank(item.get("itemId"))) {
                    return false;
                }
            }
            return BY_PAGE.containsKey(pageId);
        }

        /** Files the page's result (approval): true when one is kept. */
        public Boolean tempDataToFile(Object billId, String entityNumber, String pageId, Map<String, Object> params) {
            return file(pageId);
        }

        private static boolean isBlank(Object value) {
            return value == null || String.valueOf(value).trim().isEmpty();
        }
    }

    /** The IDISchemaResultConvertService. */
    public static class ResultConvertService {

        /** Files the page's result (rejection): true when one is kept. */
        public Boolean tempDataToFile(Object billId, String entityNumber, String pageId, Map<String, Object> params) {
            return file(pageId);
        }
    }
}
