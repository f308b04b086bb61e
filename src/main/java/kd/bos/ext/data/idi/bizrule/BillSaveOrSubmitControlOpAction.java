/*
 * Runs an external data-check service when bills are saved or submitted, and turns its verdicts
 * into validation messages. The operation action registers one validator. For each bill, that
 * validator serializes the bill, Base64-encodes it (gzipping it first when it is large) and stores
 * it in a shared distributed cache under a per-request key. It then passes the list of keys to the
 * remote service and always deletes the keys afterwards. Each result, matched to its bill by
 * position, either blocks the bill or needs a user confirmation before the operation can go on.
 */
package kd.bos.ext.data.idi.bizrule;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.exception.NoControlException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;

/**
 * Bill-operation rule action whose only job here is to attach the data-check validator to the
 * operation.
 */
public class BillSaveOrSubmitControlOpAction extends AbstractOpBizRuleAction {

    /**
     * Key under which this action's answer is looked up in the interaction confirm result; it must
     * stay the same between the first run and the rerun after the user confirms.
     */
    private final static String INTERACTION_SPONSOR = "kd.bos.ext.data.idi.bizrule.BillSaveOrSubmitControlOpAction";
    private final static Log logger = LogFactory.getLog(BillSaveOrSubmitControlOpAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IDIControlValidator());
    }

    /**
     * Validator that stages every bill in the cache, calls the batch control service once, and
     * maps each returned result onto the bill at the same index.
     */
    static class IDIControlValidator extends AbstractValidator {

        /**
         * Largest row count allowed in any direct entry of a bill; 200,000 rows still passes,
         * 200,001 skips the whole check.
         */
        private final static int entryLimit = 200000;

        @Override
        public void validate() {
            String operateType = getOperateType();
            ExtendedDataEntity[] dataEntities = getDataEntities();
            logger.info("智能数据洞察准备校验单据，单据条数" + dataEntities.length);
            // With no bills there is nothing to stage or send, so only the completion log line is
            // written.
            if (dataEntities != null && dataEntities.length > 0) {
                // Keys are added in bill order, so the key at position i always belongs to
                // dataEntities[i]; the service's results depend on this order.
                List<String> cacheKeyList = new ArrayList<>(dataEntities.length);
                // Extra parameters for the service: the set of keys holding gzipped data, added
                // only if at least one bill was compressed, plus the operation type.
                Map<String, Object> extParamMap = new HashMap<>(2);
                try {
                    // The entry-size check runs before anything is written to the cache, so an
                    // oversized bill stops the check without staging any data.
                    captureEntryData(dataEntities);
                    for (int index = 0; index < dataEntities.length; index++) {
                        Pair<Boolean, String> dataAndCompress = processBizBillObj(dataEntities[index], index);
                        cacheKeyList.add(dataAndCompress.getValue());
                        // A true key in the pair means the cached value is gzipped, so the service
                        // must be told to decompress that key.
                        if (dataAndCompress.getKey()) {
                            Set<String> needDecompressCacheKeySet = (Set<String>) extParamMap.get("needDecompressCacheKey");
                            if (needDecompressCacheKeySet == null) {
                                needDecompressCacheKeySet = new HashSet<String>();
                                extParamMap.put("needDecompressCacheKey", needDecompressCacheKeySet);
                            }
                            needDecompressCacheKeySet.add(dataAndCompress.getValue());
                        }
                    }
                } catch (NoControlException ne) {
                    // NoControlException means "skip the check", not "fail the operation": the
                    // bills are saved without any data-check messages.
                    logger.error(ne);
                    logger.info("不进行数据洞察校验");
                    // Entries already written for earlier bills are removed, as on any other failure.
                    cacheKeyList.forEach(key -> redisCache.remove(key));
                    return;
                } catch (Exception e) {
                    logger.error(e);
                    if (CollectionUtils.isNotEmpty(cacheKeyList)) {
                        cacheKeyList.forEach(key -> redisCache.remove(key));
                    }
                    // Any other staging error, such as a serialization failure, fails the
                    // operation with a business exception that carries the original cause.
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }

                List<String> result = null;
                try {
                    // The operation type lets the service tell a save from a submit.
                    extParamMap.put("fromOperator", operateType);
                    // The service reads the bills back from the cache by key and returns one JSON
                    // string per key, in the same order.
                    result = (List<String>) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "batchBillControlBySerial", new Object[]{cacheKeyList, extParamMap});
                } catch (Exception e) {
                    logger.error(e);
                    throw e;
                } finally {
                    // Keys are removed whether the call succeeds or throws, so staged bill data
                    // stays in the cache at most until its expiry time.
                    if (CollectionUtils.isNotEmpty(cacheKeyList)) {
                        cacheKeyList.forEach(key -> redisCache.remove(key));
                    }
                }

                // Results are applied by index only when there is exactly one per bill; a missing
                // or wrongly sized list leaves every bill unchecked.
                if (CollectionUtils.isNotEmpty(result) && result.size() == dataEntities.length) {
                    for (int index = 0; index < result.size(); index++) {
                        String resultStr = result.get(index);
                        ExtendedDataEntity dataEntity = dataEntities[index];
                        // A blank result string means the service has nothing to report for that
                        // bill.
                        if (!StringUtils.isBlank(resultStr)) {
                            Map<?, ?> map = JSON.parseObject(resultStr, Map.class);
                            valid(dataEntity, map);
                        }
                    }
                }
            }
            logger.info("智能数据洞察校验完成");
        }

        /**
         * 如果单据中含有分录，那么看分录数如果超过20W条，那么就不进行校验
         */
        private void captureEntryData(ExtendedDataEntity[] dataEntities) {
            // The entity metadata is assumed to be the same for all bills in the batch, so the
            // search for an entry type is done on the first bill only and reused for the rest.
            boolean hasEntry = false, isComplete = false;
            for (ExtendedDataEntity extendedData : dataEntities) {
                DynamicObject billObj = extendedData.getDataEntity();
                MainEntityType mainEntityType = (MainEntityType) billObj.getDataEntityType();
                Map<String, EntityType> entryEntityMap = mainEntityType.getAllEntities();
                if (!isComplete) {
                    isComplete = true;
                    for (EntityType value : entryEntityMap.values()) {
                        if (value instanceof EntryType) {
                            hasEntry = true;
                            break;
                        }
                    }
                }
                if (hasEntry) {
                    for (EntityType value : entryEntityMap.values()) {
                        // Only entries whose parent is the bill header are counted; sub-entries
                        // nested inside an entry are not limited.
                        if (value instanceof EntryType && ((EntryType) value).getParent().equals(mainEntityType)) {
                            //（存在分录）
                            String entryName = value.getName();
                            DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection(entryName);
                            // Example: an entry with 250,000 rows throws, and validate then
                            // returns without calling the service.
                            if (entryRows.size() > entryLimit) {
                                String msg = ResManager.loadKDString("单据分录%1$s数据量超过%2$d条，不进行数据洞察校验", "BillSaveOrSubmitControlOpAction_1", "bos-ext-data");
                                throw new NoControlException(String.format(msg, entryName, entryLimit));
                            }
                        }
                    }
                }
            }
        }


        /**
         * Shared by all validator instances; it holds the staged bill data that the remote service
         * reads by key.
         */
        private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        /**
         * Serialized bills of 20 MiB (20,971,520 bytes) or more are gzipped before they are
         * cached.
         */
        private final static int compressSizeLimit = 20 * 1024 * 1024;
        /**
         * Upper bound on the length of the Base64 text of a compressed bill; at or above it, the
         * check is skipped.
         */
        private final static int redisLimit = 100 * 1024 * 1024;

        private Pair<Boolean, String> processBizBillObj(ExtendedDataEntity dataEntity, int index) throws IOException {
            DynamicObject bizObj = dataEntity.getDataEntity();
            byte[] bizObjDataBytes = SerializationUtils.toByte(bizObj);
            boolean needCompress = false;
            RequestContext requestContext = RequestContext.get();
            // The key combines the request trace id with the bill's index, e.g. trace "abc" and
            // index 2 give "idi_billcontrol_abc_2", so keys are unique within one validation call.
            String cacheKey = "idi_billcontrol_" + requestContext.getTraceId() + "_" + index;
            //大于20M以上则入redis的数据需要压缩
            if (bizObjDataBytes.length < compressSizeLimit) {
                // Small bills are cached as plain Base64 of the serialized bytes, which is about
                // 4/3 of the byte size, and they expire after 60.
                String bizObjStr = Base64.getEncoder().encodeToString(bizObjDataBytes);
                redisCache.put(cacheKey, bizObjStr, 60);
            } else {
                needCompress = true;
                String bizObjStr = compressTextToBase64(bizObjDataBytes);
                // The limit is checked on the Base64 length, not the gzip size: 90 MB of gzip
                // output becomes about 120 million characters and is rejected, while 60 MB becomes
                // about 80 million and is accepted.
                if (bizObjStr.length() >= redisLimit) {
                    String msg = ResManager.loadKDString("压缩后字符超过100M，不予检查", "BillSaveOrSubmitControlOpAction_0", "bos-ext-data");
                    // The warning is attached to the bill that is too large, but the
                    // NoControlException that follows makes validate skip the check for every bill
                    // in the batch.
                    addMessage(dataEntity, "", msg, ErrorLevel.Warning);
                    throw new NoControlException(msg);
                }
                redisCache.put(cacheKey, bizObjStr, 60);
            }
            // Returns the compression flag together with the key, so that the caller can list the
            // compressed keys for the service.
            return new Pair<>(needCompress, cacheKey);
        }

        private byte[] compressText(byte[] bytesToCompress) throws IOException {
            // An empty or null input gives null instead of a gzip stream.
            if (bytesToCompress != null && bytesToCompress.length > 0) {

                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytesToCompress.length)) {
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                    gzipOutputStream.write(bytesToCompress);
                    // Closing the gzip stream writes the gzip trailer into the buffer; it must
                    // happen before toByteArray, or the data would be cut short.
                    gzipOutputStream.close();
                    return outputStream.toByteArray();
                }
            }
            return null;
        }

        private String compressTextToBase64(byte[] bytesToCompress) throws IOException {
            if (bytesToCompress == null) {
                return null;
            }
            return Base64.getEncoder().encodeToString(compressText(bytesToCompress));
        }

        private void valid(ExtendedDataEntity extendedDataEntity, Map<?, ?> map) {
            // The service result is a JSON map with controlStatus, status, title and a list of
            // content lines.
            String controlStatus = (String) map.get("controlStatus");
            String status = (String) map.get("status");
            String title = (String) map.get("title");
            List<String> content = (List<String>) map.get("content");

            // Messages are produced only when the service finished (succeeded or failed) and gave
            // both a non-empty title and at least one content line.
            if (("succeed".equals(status) || "failed".equals(status)) && !isEmpty(title, content)) {
                if ("force".equals(controlStatus)) {
                    // Example: title "T" with lines "a" and "b" becomes "T:\r\n    a\r\n
                    // b\r\n\r\n", an error that blocks the bill.
                    String contentMsg = parseToString(content, true, 4);
                    contentMsg = title + ":\r\n" + contentMsg + "\r\n";
                    addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Error);
                }
                // Confirm mode lets the bill pass only when the user has already agreed in an
                // earlier round of the interaction.
                if ("confirm".equals(controlStatus)) {
                    String contentMsg = parseToString(content, true);
                    {
                        // On the first run no answer is stored yet, so this returns false and the
                        // bill gets a warning instead.
                        boolean yes = showInteractionForm(title, content);
                        if (!yes) {
                            contentMsg = contentMsg + "\r\n";
                            addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Warning);
                            //judge to cancel
                            ValidateResultCollection all = getValidateContext().getValidateResults();
                            ValidateResult current = getValidateResult();
                            List<ValidateResult> errors = all.getValidateErrors();
                            // The current result is registered as a validation error only once,
                            // even when several confirm results hit the same validator.
                            if (!errors.contains(current)) {
                                all.addValidateError(getOperationName(), current);
                                // Moves each entry from index 0 to size-2 one place later,
                                // overwriting the last slot, so that index 0 can hold the current
                                // result.
                                for (int p = errors.size() - 2; p >= 0; p--) {
                                    ValidateResult preObj = errors.get(p);
                                    errors.set(p + 1, preObj);
                                }
                                // The current result is placed first in the error list.
                                errors.set(0, current);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Joins the content lines; with wrap set, each line gets indent spaces in front and a CRLF
         * after it, and without wrap the lines are simply concatenated.
         */
        private String parseToString(List<String> content, boolean wrap, int indent) {
            StringBuilder blank = new StringBuilder();
            String separator = "";
            if (wrap) {
                for (int i = 0; i < indent; i++) {
                    blank.append(" ");
                }
                separator = "\r\n";
            }
            StringBuilder sb = new StringBuilder();
            String prefixed = blank.toString();
            for (int i = 0; i < content.size(); i++) {
                String msgLine = content.get(i);
                sb.append(prefixed);
                sb.append(msgLine);
                sb.append(separator);
            }
            return sb.toString();
        }

        /**
         * Confirm messages use wrapping with no indent, e.g. lines "a", "b" become "a\r\nb\r\n".
         */
        private String parseToString(List<String> content, boolean wrap) {
            return parseToString(content, wrap, 0);
        }

        private boolean isEmpty(String title, List<?> content) {
            // A null or empty title, or a null or empty content list, counts as empty, and such a
            // result is ignored.
            return title == null || "".equals(title) || content == null || content.isEmpty();
        }

        /**
         * Calls the single-bill control service directly with the bill object and parses the JSON
         * it returns into a map.
         */
        private Map<?, ?> mserviceCall(DynamicObject dataEntity) {
            String result = (String) DispatchServiceHelper
                    .invokeBizService("data", "idi",
                            "IDISchemaService",
                            "billControl", new Object[]{dataEntity});
            return JSON.parseObject(result, Map.class);
        }

        private boolean showInteractionForm(String title, List<String> content) {
            // The confirm answers come from the operation option variable and are given as a JSON
            // string; an empty default is passed when the variable is not set.
            String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
            InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
            // Without an entry for this action, the user has not answered yet, which counts as not
            // confirmed.
            if (confirmResult.getResults().containsKey(INTERACTION_SPONSOR)) {
                String newFieldValue = confirmResult.getResults().get(INTERACTION_SPONSOR);
                // A blank stored value means the user chose no; any non-blank value means yes.
                if (StringUtils.isBlank(newFieldValue)) {
                    // 点击了否
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }

    }

}
