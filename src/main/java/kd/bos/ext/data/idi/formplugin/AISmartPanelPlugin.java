/*
 * Drives a smart side panel on a bill page: it handles custom-control events from the panel, calls
 * remote business services, and pushes their results back into the same custom control through
 * setData. Most actions read billType and billId from the page cache, convert the form id to an
 * entity type id, and call services in the "fi"/"fgptas" and "data"/"idi" modules. Attachment
 * review data goes from queryAttachmentFile (per-file preprocessing records grouped by uniqueId)
 * through queryAttachmentField (template field definitions keyed by template id) into
 * viewAuditElement, which builds <br>-separated text per file for the panel, or into inquiriesAi,
 * which joins the valid results into one text for the "gai" service. Attachment features first
 * pass checkFgptasLicense. Saving an adjustment refreshes the panel by re-rendering the last
 * result and re-executes the schema only if that does not succeed.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * AI智能面板
 */
public class AISmartPanelPlugin extends SmartPanelPlugin {

    private static final Log logger = LogFactory.getLog(AISmartPanelPlugin.class);
    /**
     * Event names compared with CustomEventArgs.getEventName in customEvent; KEY_NEEDAITIPS,
     * KEY_FILTERTYPE, KEY_FILTERAI and KEY_PREPROCESSSCOPE are instead keys of the parameter map
     * sent to the services.
     */
    protected static final String KEY_VIEWAUDITELEMENT = "viewAuditElement";
    protected static final String KEY_FILTERRESULT = "filterResult";
    protected static final String KEY_FILTERRESULTBYAI = "filterResultByAi";
    protected static final String KEY_INQUIRIESAI = "inquiriesAi";
    protected static final String KEY_FILTERTYPE = "filterType";
    protected static final String KEY_FILTERAI = "filterAI";
    protected static final String KEY_VIEWATTACHMENT = "viewAttachment";
    protected static final String KEY_NEEDAITIPS = "needAiTips";
    protected static final String KEY_PREPROCESSATTACHMENT = "preprocessAttachment";
    protected static final String KEY_PREPROCESSSCOPE = "scope";
    /**
     * 查看稽核要点的抽屉是否需要显示重新处理数据的按钮
     * true：需要显示
     * false：不需要显示
     */
    protected static final String KEY_VIEWNEEDREFRESHBTN = "viewNeedRefreshBtn";
    /**
     * License group ids passed to LicenseServiceHelper.checkUserInGroup: this one on the
     * version-number path of checkFgptasLicense, the next one when the license mode type is 4.
     */
    public static final long LICENSE_FGPTASID = 618;
    public static final long LICENSE_FGPTASID_XK = 2396012194656459776L;
    /**
     * Handled at the top of customEvent, before the superclass sees the event.
     */
    protected static final String EVENT_SAVE_ADJUST = "saveAdjustResult";
    /**
     * Sent as the last argument of saveAdjustResult; this class always reports the workflow value,
     * and subclasses choose by overriding getAdjustSource.
     */
    protected static final String ADJUST_SOURCE_SSC = "1";
    protected static final String ADJUST_SOURCE_WORKFLOW = "2";

    /**
     * Because this is always true, refreshPanelAfterAdjust always tries renderPanelByLastResult
     * first and re-executes the schema only as a fallback.
     */
    private static final boolean USE_OPTIMISTIC_REFRESH = true;

    /**
     * Routes panel events: the save-adjust event returns early, and every other event reaches
     * super.customEvent before the local switch runs. Event names not listed in the switch are
     * ignored here.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Both the panel key and the event name are compared case-insensitively here, and the
        // early return means the superclass never receives this event.
        if (getSmartPanelKey().equalsIgnoreCase(e.getKey())
                && EVENT_SAVE_ADJUST.equalsIgnoreCase(e.getEventName())) {
            handleSaveAdjustResult(e);
            return;
        }
        // The superclass runs first for all other events; below, the panel key is matched with
        // case-sensitive equals, unlike the check above.
        super.customEvent(e);
        String customKey = e.getKey();
        // 处理自定义控件事件
        if (getSmartPanelKey().equals(customKey)) {
            String eventName = e.getEventName();
            switch (eventName) {
                case KEY_VIEWAUDITELEMENT :
                    viewAuditElement();
                    break;
                case KEY_FILTERRESULT :
                    filterResult(e.getEventArgs());
                    break;
                case KEY_FILTERRESULTBYAI :
                    filterResultByAI(e.getEventArgs());
                    break;
                case KEY_INQUIRIESAI :
                    inquiriesAi();
                    break;
                case KEY_VIEWATTACHMENT :
                    viewAttachment(e.getEventArgs());
                    break;
                case KEY_PREPROCESSATTACHMENT :
                    preprocessAttachment();
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * 按需处理附件
     */
    protected void preprocessAttachment() {
        // Without a license the check has already shown a message, so nothing is sent to the
        // service.
        if (!checkFgptasLicense()) {
            return;
        }
        // 从缓存中获取单据类型和单据ID
        String billType = this.getPageCache().get("billType");
        // The cache holds a form id; FormMetadataCache maps it to the entity type id that the
        // services and castId expect. Empty or null values pass through unchanged.
        billType = StringUtils.isNotEmpty(billType)
                ? FormMetadataCache.getFormConfig(billType).getEntityTypeId()
                : billType;
        String billId = this.getPageCache().get("billId");
        logger.info("billty : " + billType);
        Object id = castId(billType, billId);
        Map<String, Object> paramMap = achieveCustomParamMap();
        // achieveCustomParamMap has put reprocessDataScope under this key: "all", "partial" or the
        // default "none".
        String scope = (String)paramMap.get(KEY_PREPROCESSSCOPE);
        Map<String, Object> resultMap;
        try {
            resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "fgptas",
                    "BillAuditService", "manualRetryBillAudit", new Object[]{billType, id, scope});
        } catch (Exception e) {
            logger.error(e);
            resultMap = new HashMap<>(3);
            resultMap.put("success", false);
            resultMap.put("errMsg", e.getMessage());
        }
        // The call counts as failed when the map is null or empty or when success is not true;
        // errMsg from the map is the notification text.
        if (resultMap == null || resultMap.isEmpty() || !(Boolean)resultMap.get("success")) {
            this.getView().showErrorNotification(resultMap == null ? null : (String)resultMap.get("errMsg"));
            return;
        }
        // 预处理成功，刷新面板
        Map<String, String> map = new HashMap<>();
        // 通知内嵌控件刷新结果
        map.put("action", "refreshResult");
        // A fresh nanoTime value gives every refresh payload a distinct version, as the other
        // setData calls in this plugin also do.
        map.put("version", String.valueOf(System.nanoTime()));
        CustomControl control = (CustomControl)this.getView().getControl(this.getSmartPanelKey());
        // Only the action and the version are sent; no result data goes with this payload.
        control.setData(map);
    }

    /**
     * 查看附件
     *
     * @param paramStr
     */
    protected void viewAttachment(String paramStr) {
        if (StringUtils.isNotEmpty(paramStr)) {
            JSONArray paramJsonArray = JSONObject.parseArray(paramStr);
            if (paramJsonArray == null || paramJsonArray.isEmpty()) {
                return;
            }
            JSONObject paramJson = paramJsonArray.getJSONObject(0);
            // getIntValue returns 0 when sourceType is absent, so such an element matches neither
            // branch.
            int sourceType = paramJson.getIntValue("sourceType");
            if (1 == sourceType) {
                // 按预览地址查看
                String previewUrl = paramJson.getString("url");
                if (StringUtils.isEmpty(previewUrl)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "附件预览地址为空，请在附件模板检查附件是否正常。", "AISmartPanelPlugin_2", "bos-ext-data", new Object[0]));
                    return;
                }
                showAttachment(previewUrl);

            } else if (2 == sourceType) {
                // 按单据影像查看
                RequestContext ctx = RequestContext.get();
                String billId = this.getPageCache().get("billId");
                List<String> list = new ArrayList<>(2);
                list.add(billId);
                // A single-element list is queried; the returned map is still filtered by billId
                // below rather than assumed to hold only this bill.
                Map<String, ImageInfo> imageInfoMap =
                        ImageServiceNewHelper.getImageInfoInsideBatch(list, "billid");
                if (imageInfoMap == null || imageInfoMap.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "AISmartPanelPlugin_3", "bos-ext-data", new Object[0]));
                    return;
                }
                Optional<ImageInfo> imageInfoOp = imageInfoMap.values().stream()
                        .filter(info -> info.getBillId().equals(billId)).findAny();
                if (!imageInfoOp.isPresent()) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "AISmartPanelPlugin_3", "bos-ext-data", new Object[0]));
                    return;
                }
                String imageNumber = imageInfoOp.get().getImageNo();
                if (StringUtils.isEmpty(imageNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "AISmartPanelPlugin_3", "bos-ext-data", new Object[0]));
                    return;
                }
                String url = ImageServiceHelper.viewPhoto(imageNumber, String.valueOf(ctx.getCurrUserId()),
                        ctx.getUserName());
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "AISmartPanelPlugin_3", "bos-ext-data", new Object[0]));
                    return;
                }
                showAttachment(url);

            }
        }
    }

    /**
     * Opens the idi_viewurl form as a modal with the URL passed as custom parameter viewUrl. If
     * loading that form's metadata throws, it is treated as absent: only an info log is written
     * and no form opens.
     */
    private void showAttachment(String url) {
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType("idi_viewurl");
        } catch (Exception e) {
            logger.info("no view page");
            mainEntityType = null;
        }
        if (mainEntityType != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("idi_viewurl");
            showParameter.setCustomParam("viewUrl", url);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 汇总附件关键信息并打开AI助手
     */
    protected void inquiriesAi() {
        if (!checkFgptasLicense()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // 获取附件审核要点
        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>(2);
        // Only KDBizException is caught here, which is what queryAttachmentFile throws when its
        // service call fails; that failure is logged and the text stays empty.
        try {
            Map<String, Object> resultMap = queryAttachmentFile();
            attachmentFileMap = (Map<String, AttachmentFile>)resultMap.get("result");
        } catch (KDBizException e) {
            logger.error(e);
        }

        if (attachmentFileMap != null && !attachmentFileMap.isEmpty()) {
            // 收集附件模板ID
            List<Long> templateIdList = collectTemplateId(attachmentFileMap);
            // 查询附件字段
            Map<Long, List<AttachmentField>> attachmentFieldMap = queryAttachmentField(templateIdList);

            Iterator<AttachmentFile> iterator = attachmentFileMap.values().iterator();
            while (iterator.hasNext()) {
                AttachmentFile attachmentFile = iterator.next();
                // 检查结果
                List<Map<String, Object>> fileContentList = attachmentFile.getContentList();
                if (CollectionUtils.isNotEmpty(fileContentList)) {
                    for (Map<String, Object> elementMap : fileContentList) {
                        // remove takes the status out of the map so the field loop later sees only
                        // parsed fields; left in, it would be looked up as a field number and
                        // logged as not found.
                        String auditElementStatus = (String)elementMap.remove("auditElementStatus");
                        // Entries with status "2", "3", "4" or no status add nothing to the AI
                        // text.
                        if (!"1".equals(auditElementStatus)) {
                            // 只取有效检查结果
                            continue;
                        }
                        // 附件的模板ID（解析结果中不包含此参数，是预处理后添加的参数）
                        Long templateId = (Long)elementMap.remove("templateId");
                        // 附件字段
                        List<AttachmentField> fieldList = attachmentFieldMap.get(templateId);
                        if (CollectionUtils.isEmpty(fieldList)) {
                            logger.info(templateId + "not found field");
                            continue;
                        }
                        // 获取文件字段的所有主字段
                        Map<String, AttachmentField> fieldNumberMap =
                                fieldList.stream().filter(candidate -> candidate.getParent() == null)
                                        .collect(Collectors.toMap(candidate -> candidate.getFieldNumber(), candidate -> candidate));
                        // 附件解析结果
                        Set<Map.Entry<String, Object>> attachmentDataMap = elementMap.entrySet();
                        // 附件模板名称
                        sb.append(fieldList.get(0).getTemplateName()).append("<br>");
                        for (Map.Entry<String, Object> entry : attachmentDataMap) {
                            String fieldNumber = entry.getKey();
                            Object value = entry.getValue();
                            AttachmentField attachmentField = fieldNumberMap.get(fieldNumber);
                            if (attachmentField == null) {
                                logger.error("not found field。field:" + fieldNumber + "，template:" + templateId);
                                continue;
                            }
                            // A list value is treated as table rows only when the matched field is
                            // a table field; its columns are the fields whose parent is that
                            // field, which is identity comparison since AttachmentField does not
                            // override equals.
                            if (value instanceof List && attachmentField.isTable()) {
                                // 表格
                                List rowList = (List)value;
                                if (CollectionUtils.isNotEmpty(rowList)) {
                                    List<AttachmentField> tableFieldList = fieldList.stream()
                                            .filter(candidate -> attachmentField.equals(candidate.getParent()))
                                            .collect(Collectors.toList());
                                    for (Object o : rowList) {
                                        // The template name is already in sb, so even the first
                                        // row gets a <br> separator. For template T, column "n"
                                        // and rows [{n:A},{n:B}] the text becomes
                                        // "T<br><br>n：A<br><br>n：B<br>".
                                        if (sb.length() > 0) {
                                            sb.append("<br>");
                                        }
                                        Map<String, Object> rowMap = (Map<String, Object>)o;
                                        for (AttachmentField field : tableFieldList) {
                                            Object tableValue = rowMap.get(field.getFieldNumber());
                                            // Empty column values are left out, so a row with no
                                            // non-empty values adds only its separator.
                                            if (!isNull(field.getFieldType(), tableValue)) {
                                                sb.append(field.getFieldName()).append("：")
                                                        .append(tableValue).append("<br>");
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Plain values, including lists on fields not marked as table, are
                                // appended through string conversion; values that isNull treats as
                                // empty are skipped.
                                if (!isNull(attachmentField.getFieldType(), value)) {
                                    sb.append(attachmentField.getFieldName()).append("：").append(value)
                                            .append("<br>");
                                }
                            }
                        }
                    }
                }
            }

        }

        // 查询已经启用的流程
        String pageId = getRootPageId();
        // Takes one record of fgptas_audit_init with enable = "1"; with no such record, process is
        // null and is still passed to the AI service.
        DynamicObject initConfig =
                QueryServiceHelper.queryOne("fgptas_audit_init", "process", new QFilter[]{
                        new QFilter("enable", "=", "1")});
        Object process = initConfig == null ? null : initConfig.get("process");
        String input = sb.toString();
        logger.info(input);
        // A failure of the AI call is only logged; the user gets no notification.
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "selectProcessInSideBar",
                new Object[]{process, pageId, input});
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Gathers the templateId of every content map of every file, in iteration order and with
     * duplicates kept; maps without a templateId are skipped. An empty or null input gives an
     * empty list.
     */
    private List<Long> collectTemplateId(Map<String, AttachmentFile> attachmentFileMap) {
        List<Long> templateIdList = new ArrayList<>(5);
        if (attachmentFileMap == null || attachmentFileMap.isEmpty()) {
            return templateIdList;
        }
        Iterator<AttachmentFile> afIterator = attachmentFileMap.values().iterator();
        while (afIterator.hasNext()) {
            AttachmentFile af = afIterator.next();
            List<Map<String, Object>> contentList = af.getContentList();
            if (CollectionUtils.isNotEmpty(contentList)) {
                contentList.forEach(content -> {
                    if (content.get("templateId") != null) {
                        Long templateId = (Long)content.get("templateId");
                        templateIdList.add(templateId);
                    }
                });
            }
        }
        return templateIdList;
    }

    /**
     * 查询主页面ID
     *
     * @return 主页面ID
     */
    protected String getRootPageId() {
        IFormView iFormView;
        IFormView thisView = this.getView();
        iFormView = thisView.getMainView();
        if (iFormView == null) {
            // 无主页面时取父页面的父页面（父页面没有父页面则取父页面），没有父页面则取当前页面
            IFormView parentView = thisView.getParentView();
            if (parentView == null) {
                iFormView = thisView;
            } else {
                iFormView = parentView.getParentView() != null ? parentView.getParentView() : parentView;
            }
        }
        return iFormView.getPageId();
    }

    /**
     * 字段值是否为空
     *
     * @param fieldType
     *            字段类型
     * @param value
     *            字段值
     * @return 是否为空
     */
    protected boolean isNull(String fieldType, Object value) {
        if (value instanceof String) {
            return StringUtils.isEmpty((String)value);
        }
        if (StringUtils.isEmpty(fieldType)) {
            return value == null;
        }
        if ("text".equals(fieldType)) {
            // Only non-String values reach here, because Strings returned above; such values are
            // logged and judged by their string form.
            if (!(value instanceof String)) {
                logger.info("fieldType is text. value is not。value：" + value);
            }
            return (value == null || StringUtils.isEmpty(String.valueOf(value)));
        }
        return value == null;
    }

    /**
     * Same as filterResult but also sets filterAI. When needExeAiAttachment is false, statusType
     * is dropped and only the base parameters are sent.
     */
    protected void filterResultByAI(String statusType) {
        boolean needExeAiAttachment = needExeAiAttachment();
        // 拼接参数
        Map<String, Object> paramMap = achieveCustomParamMap();
        // needAiAttachment is added only when true, so in the workflow scene described by
        // needExeAiAttachment the service receives no filter at all.
        if (needExeAiAttachment) {
            paramMap.put("needAiAttachment", needExeAiAttachment);
            paramMap.put(KEY_FILTERTYPE, statusType);
            paramMap.put(KEY_FILTERAI, Boolean.TRUE);
        }
        filterResultCore(paramMap);
    }

    protected void filterResult(String statusType) {
        boolean needExeAiAttachment = needExeAiAttachment();
        // 拼接参数
        Map<String, Object> paramMap = achieveCustomParamMap();
        if (needExeAiAttachment) {
            paramMap.put("needAiAttachment", needExeAiAttachment);
            paramMap.put(KEY_FILTERTYPE, statusType);
        }
        filterResultCore(paramMap);
    }

    /**
     * Queries the schema result for the current bill through IDISchemaParallelService with
     * arguments in the order pk, entity type id, bill page id, parameters. A null or empty result,
     * including one caused by a logged service failure, leaves the panel unchanged.
     */
    protected void filterResultCore(Map<String, Object> paramMap) {
        // 从缓存中获取单据类型和单据ID
        String entityNumber = this.getPageCache().get("billType");
        String billId = this.getPageCache().get("billId");
        String billNumber = (entityNumber != null && !entityNumber.isEmpty())
                ? FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId()
                : entityNumber;
        Object pk = castId(billNumber, billId);
        Object[] params = new Object[]{pk, billNumber, getBillPageId(), paramMap};

        String result = null;
        try {
            result = (String)DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaParallelService", "querySchemaResult", params);
        } catch (Exception e) {
            logger.error(e);
        }
        CustomControl control = (CustomControl)this.getView().getControl(this.getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            // The JSON result is passed on as a map, with version and needRefreshBtn added so the
            // panel payload matches the one built in processResult.
            Map<String, Object> resultMap =
                    SerializationUtils.fromJsonString(result, Map.class);
            resultMap.put("version", System.nanoTime());

            resultMap.put("needRefreshBtn", needRefreshBtn());
            control.setData(resultMap);
        }
    }

    /**
     * Builds the panel payload for the audit-point drawer: action, then data as a list of files,
     * each with fileName, url, sourceType, uniqueId and a content list of either {error} or {name,
     * desc} entries.
     */
    protected void viewAuditElement() {
        if (!checkFgptasLicense()) {
            return;
        }
        // 以下为返回给前端的结果信息
        Map<String, Object> result = new HashMap<>(3);
        result.put("action", KEY_VIEWAUDITELEMENT);
        // 文件数据
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        result.put("data", dataList);

        // 获取附件审核要点
        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>(2);
        boolean canViewAuditElement = false;
        String viewAuditElementTips = null;
        try {
            Map<String, Object> resultMap = queryAttachmentFile();
            // queryAttachmentFile always puts a boolean under this key, so the cast and unboxing
            // hold whenever it returns normally.
            canViewAuditElement = (boolean)resultMap.get("canViewAuditElement");
            viewAuditElementTips = (String)resultMap.get("viewAuditElementTips");
            attachmentFileMap = (Map<String, AttachmentFile>)resultMap.get("result");
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        if (attachmentFileMap != null && !attachmentFileMap.isEmpty()) {

            // 收集附件模板ID
            List<Long> templateIdList = collectTemplateId(attachmentFileMap);
            // 查询附件字段
            Map<Long, List<AttachmentField>> attachmentFieldMap = queryAttachmentField(templateIdList);

            Iterator<AttachmentFile> iterator = attachmentFileMap.values().iterator();
            while (iterator.hasNext()) {
                AttachmentFile attachmentFile = iterator.next();
                // 单个文件
                Map<String, Object> dataMap = new HashMap<>(10);
                dataList.add(dataMap);
                dataMap.put("fileName", attachmentFile.getFileName());
                dataMap.put("url", attachmentFile.getPreviewUrl());
                dataMap.put("sourceType", attachmentFile.getSourceType());
                dataMap.put("uniqueId", attachmentFile.getFileId());
                List<Map<String, String>> contentList = new ArrayList<>(10);
                dataMap.put("content", contentList);
                // Limits each file to one error entry: the first failing content map produces it,
                // later failing ones are skipped, and valid content maps are still rendered.
                boolean hasError = false;

                List<Map<String, Object>> fileDataList = attachmentFile.getContentList();
                if (CollectionUtils.isNotEmpty(fileDataList)) {
                    for (Map<String, Object> elementMap : fileDataList) {
                        // 检查结果状态
                        String auditElementStatus = (String)elementMap.remove("auditElementStatus");
                        // 错误类型
                        Object errorTypeObj = elementMap.remove("errorType");
                        String errorType = errorTypeObj != null ? String.valueOf(errorTypeObj) : null;
                        Map<String, String> fieldValueMap = new HashMap<>(2);
                        StringBuilder sb = new StringBuilder();
                        // 2:对文件进行稽核错误提醒 4:无匹配的附件模板，该附件无需检查或按需调整附件模板描述 3 解析异常
                        if ("2".equals(auditElementStatus) || "4".equals(auditElementStatus)
                                || "3".equals(auditElementStatus) || StringUtils.isEmpty(auditElementStatus)) {
                            if (hasError) {
                                continue;
                            }
                            // 查询错误信息
                            String errorMsg = getErrorMsg(auditElementStatus, errorType, elementMap);
                            fieldValueMap.put("error", errorMsg);
                            contentList.add(fieldValueMap);
                            hasError = true;
                            continue;
                        }
                        // 附件的模板ID（这是从预处理结果中添加的参数，解析结果中不包含此参数）
                        Long templateId = (Long)elementMap.remove("templateId");
                        // 附件字段
                        List<AttachmentField> fieldList = attachmentFieldMap.get(templateId);
                        if (CollectionUtils.isEmpty(fieldList)) {
                            logger.info(templateId + "not found field");
                            continue;
                        }
                        // 获取文件字段的所有主字段
                        Map<String, AttachmentField> fieldNumberMap =
                                fieldList.stream().filter(candidate -> candidate.getParent() == null)
                                        .collect(Collectors.toMap(candidate -> candidate.getFieldNumber(), candidate -> candidate));
                        // 附件解析结果
                        Set<Map.Entry<String, Object>> attachmentDataMap = elementMap.entrySet();

                        for (Map.Entry<String, Object> entry : attachmentDataMap) {
                            String fieldNumber = entry.getKey();
                            Object value = entry.getValue();
                            AttachmentField attachmentField = fieldNumberMap.get(fieldNumber);
                            if (attachmentField == null) {
                                logger.error("not found field。field:" + fieldNumber + "，template:" + templateId);
                                continue;
                            }
                            // Every matched field writes the same template name, so name ends up
                            // as the template of this content map.
                            fieldValueMap.put("name", attachmentField.getTemplateName());

                            // Table rendering matches inquiriesAi: columns come from fields whose
                            // parent is this table field, rows are separated by <br>, and empty
                            // column values are left out.
                            if (value instanceof List && attachmentField.isTable()) {
                                // 表格
                                List rowList = (List)value;
                                if (CollectionUtils.isNotEmpty(rowList)) {
                                    List<AttachmentField> tableFieldList = fieldList.stream()
                                            .filter(candidate -> attachmentField.equals(candidate.getParent()))
                                            .collect(Collectors.toList());
                                    for (Object row : rowList) {
                                        if (sb.length() > 0) {
                                            sb.append("<br>");
                                        }
                                        Map<String, Object> rowMap = (Map<String, Object>)row;
                                        for (AttachmentField field : tableFieldList) {
                                            Object tableValue = rowMap.get(field.getFieldNumber());
                                            if (!isNull(field.getFieldType(), tableValue)) {
                                                sb.append(field.getFieldName()).append("：")
                                                        .append(tableValue).append("<br>");
                                            }
                                        }
                                    }
                                }

                            } else {
                                if (!isNull(attachmentField.getFieldType(), value)) {
                                    sb.append(attachmentField.getFieldName()).append("：").append(value)
                                            .append("<br>");
                                }
                            }
                        }
                        // desc holds the <br>-joined field lines of one content map; the entry is
                        // added only if some field had a non-empty value, so a result with no
                        // usable fields produces no content entry.
                        fieldValueMap.put("desc", sb.toString());
                        if (sb.length() > 0) {
                            contentList.add(fieldValueMap);

                        }
                    }
                }
            }
        }

        // canViewAuditElement comes from the preprocessing service and defaults to false when it
        // returned nothing, in which case the notification below shows a null text.
        if (canViewAuditElement) {
            CustomControl control = (CustomControl)this.getView().getControl(this.getSmartPanelKey());
            if (control != null) {
                result.put("version", System.nanoTime());
                result.put("needRefreshBtn", needRefreshBtn());
                result.put(KEY_VIEWNEEDREFRESHBTN, needViewRefreshBtn());
                // When the service supplies tips, the payload carries them under
                // viewAuditElementTips and its data is set to null, so no file list is sent.
                if (StringUtils.isNotEmpty(viewAuditElementTips)) {
                    result.put(KEY_VIEWAUDITELEMENT + "Tips", viewAuditElementTips);
                    result.put("data", null);
                }
                control.setData(result);
            }
        } else {
            this.getView().showErrorNotification(viewAuditElementTips);
        }

    }

    /**
     * 查看稽核要点的抽屉是否需要显示重新处理数据的按钮
     * 
     * @return
     */
    protected boolean needViewRefreshBtn() {
        String defaultValue = "none";
        String ctrlParam = queryIDIParam("reprocessDataScope", defaultValue);
        String isFileStr = this.getPageCache().get("isFile");
        return !defaultValue.equals(ctrlParam)
                && (StringUtils.isEmpty(isFileStr) || !Boolean.parseBoolean(isFileStr));
    }

    /**
     * Status "2" returns the stored audit result text (removed from the map, null if absent); "4"
     * and a missing status give fixed texts; "3" maps errorType "1" to "6" to fixed texts. Any
     * other error type, "3" without error type, or any other status gives "".
     */
    private String getErrorMsg(String auditElementStatus, String errorType, Map<String, Object> elementMap) {

        if ("2".equals(auditElementStatus)) {
            return (String)elementMap.remove("auditElementResult");
        }

        if ("4".equals(auditElementStatus)) {
            return ResManager.loadKDString("无匹配的附件模板，该附件无需检查或按需调整附件模板描述", "AISmartPanelPlugin_17",
                    "bos-ext-data", new Object[0]);
        }

        if (StringUtils.isEmpty(auditElementStatus)) {
            return ResManager.loadKDString("AI解析异常。", "AISmartPanelPlugin_6", "bos-ext-data", new Object[0]);
        }
        if ("3".equals(auditElementStatus) && StringUtils.isNotEmpty(errorType)) {
            String msg = "";
            switch (errorType) {
                case "1" :
                    msg = ResManager.loadKDString("OCR识别异常", "AISmartPanelPlugin_11", "bos-ext-data", new Object[0]);
                    break;
                case "2" :
                    msg = ResManager.loadKDString("知识库构建失败", "AISmartPanelPlugin_12", "bos-ext-data",
                            new Object[0]);
                    break;
                case "3" :
                    msg = ResManager.loadKDString("大模型调用异常", "AISmartPanelPlugin_13", "bos-ext-data",
                            new Object[0]);
                    break;
                case "4" :
                    msg = ResManager.loadKDString("视觉识别服务处理失败", "AISmartPanelPlugin_14", "bos-ext-data",
                            new Object[0]);
                    break;
                case "5" :
                    msg = ResManager.loadKDString("文件解析异常", "AISmartPanelPlugin_15", "bos-ext-data",
                            new Object[0]);
                    break;
                case "6" :
                    msg = ResManager.loadKDString("未知异常", "AISmartPanelPlugin_16", "bos-ext-data",
                            new Object[0]);
                    break;
                default :
                    break;
            }
            return msg;
        }
        return "";
    }

    /**
     * 获取附件预处理结果
     *
     * @return key：
     *         <li>canViewAuditElement：(boolean)是否可查看审核要点
     *         <li>viewAuditElementTips：(String)viewAuditElementTips
     *         <li>result：(Map<String, AttachmentFile>) 附件数据
     * 
     */
    private Map<String, Object> queryAttachmentFile() {
        Map<String, Object> resultMap = new HashMap<>(5);
        resultMap.put("canViewAuditElement", false);

        // 从缓存中获取单据类型和单据ID
        String billType = this.getPageCache().get("billType");
        billType = StringUtils.isNotEmpty(billType)
                ? FormMetadataCache.getFormConfig(billType).getEntityTypeId()
                : billType;
        String billId = this.getPageCache().get("billId");
        logger.info("billty : " + billType);
        Object id = castId(billType, billId);

        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>();
        resultMap.put("result", attachmentFileMap);
        Map<String, Object> preProcessResultMap = null;
        try {
            preProcessResultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "fgptas",
                    "IModalPreProcessService", "getPreProcessResult", new Object[]{id});
        } catch (Exception e) {
            logger.error(e);
            // Wrapping lets callers catch a single exception type: viewAuditElement shows its
            // message, inquiriesAi logs it.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        logger.info("PreProcessResult:" + SerializationUtils.toJsonString(preProcessResultMap));
        if (preProcessResultMap == null || preProcessResultMap.isEmpty()) {
            return resultMap;
        }
        // 是否可查看审核要点
        boolean canViewAuditElement = (boolean)preProcessResultMap.get("canViewAuditElement");
        resultMap.put("canViewAuditElement", canViewAuditElement);
        resultMap.put("viewAuditElementTips", preProcessResultMap.get("viewAuditElementTips"));
        List dataArray = (List)preProcessResultMap.get("data");
        if (CollectionUtils.isNotEmpty(dataArray)) {
            int size = dataArray.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> recordObj = (Map<String, Object>)dataArray.get(i);
                // 模板ID
                Long templateId = (Long)recordObj.get("attachTemplate");
                // 唯一标识
                String fileId = (String)recordObj.get("uniqueId");
                AttachmentFile af = attachmentFileMap.get(fileId);
                // 附件预处理状态
                String auditElementStatus = (String)recordObj.get("auditElementStatus");

                // The first record for a uniqueId sets the file's name, source and preview URL;
                // later records for the same file only add content.
                if (af == null) {
                    af = new AttachmentFile();
                    String fileName = (String)recordObj.get("attachName");
                    // 附件来源
                    String sourceType = (String)recordObj.get("source");
                    // 附件地址
                    String previewUrl = (String)recordObj.get("previewUrl");
                    af.setFileId(fileId);
                    af.setFileName(fileName);
                    af.setPreviewUrl(previewUrl);
                    af.setSourceType(sourceType);
                    attachmentFileMap.put(fileId, af);
                }
                // 预处理结果
                String auditElementResultStr = (String)recordObj.get("auditElementResult");
                if (StringUtils.isNotEmpty(auditElementResultStr)) {
                    try {
                        // Text that does not parse as a JSON object throws and falls through to
                        // the raw-text branch after the catch; text such as "null" parses to null
                        // and is handled by the check below.
                        JSONObject elementResult = JSONObject.parseObject(auditElementResultStr);
                        if (elementResult == null || elementResult.isEmpty()) {
                            // 解析结果为空时无法收集字段，只记录状态
                            Map<String, Object> dataMap = new HashMap<>(2);
                            dataMap.put("auditElementStatus", auditElementStatus);
                            af.addContent(dataMap);
                            continue;
                        }
                        // templateId and status are written into the parsed result itself,
                        // overwriting any parsed keys of the same name; consumers remove them
                        // again before reading the fields.
                        elementResult.put("templateId", templateId);
                        elementResult.put("auditElementStatus", auditElementStatus);
                        af.addContent(elementResult);
                        continue;
                    } catch (Exception e) {
                        // 当 auditElementResult 不是 json 时，则记录 auditElementResult。
                    }
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("auditElementStatus", auditElementStatus);
                    // For status "2" the raw text is kept as the error message that getErrorMsg
                    // returns; for other statuses only the status remains.
                    if ("2".equals(auditElementStatus)) {
                        dataMap.put("auditElementResult", auditElementResultStr);
                    }
                    af.addContent(dataMap);
                    continue;
                }
                // Reached when auditElementResult is null or empty, so for status "2" the kept
                // message is that empty value.
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("auditElementStatus", auditElementStatus);
                // 稽核提醒
                if ("2".equals(auditElementStatus)) {
                    dataMap.put("auditElementResult", auditElementResultStr);
                }
                af.addContent(dataMap);
            }
        }
        return resultMap;
    }

    /**
     * Calls queryAuditElement for the collected template ids and flattens each template's groups
     * into one list of AttachmentField. An entry group adds a table field (type "text", no parent)
     * named after groupNo, followed by its element fields with that table field as parent; fields
     * of other groups are top-level. Ids missing from the reply get no list.
     */
    private Map<Long, List<AttachmentField>> queryAttachmentField(List<Long> templateIdList) {
        Map<Long, List<AttachmentField>> attachmentFieldMap = new HashMap<>(10);
        if (CollectionUtils.isNotEmpty(templateIdList)) {
            // 获取附件检查规则
            Map<Long, Map<String, Object>> auditElementMap = new HashMap<>(2);
            try {
                auditElementMap =
                        (Map<Long, Map<String, Object>>)DispatchServiceHelper.invokeBizService("fi", "fgptas",
                                "IModalPreProcessService", "queryAuditElement", new Object[]{templateIdList});
            } catch (Exception e) {
                logger.error(e);
            }
            // A logged service failure leaves the empty map created above, so the result is empty.
            Set<Map.Entry<Long, Map<String, Object>>> entrySet = auditElementMap.entrySet();
            for (Map.Entry<Long, Map<String, Object>> longMapEntry : entrySet) {
                Long templateId = longMapEntry.getKey();
                List<AttachmentField> list = attachmentFieldMap.get(templateId);
                if (list == null) {
                    list = new ArrayList<>(10);
                    attachmentFieldMap.put(templateId, list);
                }
                Map<String, Object> templateElementMap = longMapEntry.getValue();
                String templateName = (String)templateElementMap.get("name");
                List<Map<String, Object>> detailsList =
                        (List<Map<String, Object>>)templateElementMap.get("details");
                if (CollectionUtils.isNotEmpty(detailsList)) {
                    for (Map<String, Object> groupMap : detailsList) {
                        // 分录名称
                        String name = (String)groupMap.get("groupName");
                        // 分录标识
                        String entryNumber = (String)groupMap.get("groupNo");
                        // 是否是分录
                        Boolean isEntry = (Boolean)groupMap.get("isEntry");
                        // 字段
                        List<Map<String, Object>> fieldDetailList =
                                (List<Map<String, Object>>)groupMap.get("auditElementList");
                        // 分录
                        AttachmentField tableField = null;
                        // The group number becomes the table field's fieldNumber, so a parsed
                        // result key equal to groupNo whose value is a list is rendered as table
                        // rows.
                        if (isEntry) {
                            tableField = new AttachmentField(templateId, templateName, entryNumber, name, "text",
                                    true, null);
                            list.add(tableField);
                        }
                        // 字段
                        for (Object o : fieldDetailList) {
                            Map<String, String> fieldInfoMap = (Map<String, String>)o;
                            String fieldNumber = fieldInfoMap.get("elementNo");
                            String fieldName = fieldInfoMap.get("elementName");
                            String fieldType = fieldInfoMap.get("fieldType");
                            AttachmentField field = new AttachmentField(templateId, templateName, fieldNumber,
                                    fieldName, fieldType, false, tableField);
                            list.add(field);
                        }
                    }
                }
            }
        }

        return attachmentFieldMap;
    }

    /**
     * 附件文件
     */
    private static class AttachmentFile {
        /**
         * 文件名称
         */
        private String fileName;
        /**
         * 附件来源
         */
        private String sourceType;
        /**
         * 预览地址
         */
        private String previewUrl;
        /**
         * 文件唯一标识
         */
        private String fileId;
        /**
         * 解析内容
         */
        private List<Map<String, Object>> contentList;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public void setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        /**
         * Null until the first addContent, which is why callers check it with
         * CollectionUtils.isNotEmpty.
         */
        public List<Map<String, Object>> getContentList() {
            return contentList;
        }

        public void setContentList(List<Map<String, Object>> contentList) {
            this.contentList = contentList;
        }

        /**
         * Creates the list on first use; a list that exists but is empty is replaced with a new
         * one before adding.
         */
        public void addContent(Map<String, Object> data) {
            if (CollectionUtils.isEmpty(this.contentList)) {
                contentList = new ArrayList<>(5);
            }
            contentList.add(data);
        }
    }

    /**
     * 附件字段
     */
    private static class AttachmentField {
        private long template;
        private String templateName;
        /**
         * Matched against the keys of a parsed result map for top-level fields, or of a table row
         * map for child fields.
         */
        private String fieldNumber;
        private String fieldName;
        private String fieldType;
        /**
         * 是否为表格（分录）
         */
        private boolean isTable;

        /**
         * 所属分录，主字段为null
         */
        private AttachmentField parent;

        /**
         * isTable is true only for the field built for an entry group; element fields of an entry
         * group get that field as parent, all others get null.
         */
        public AttachmentField(long template, String templateName, String fieldNumber,
                String fieldName, String fieldType, boolean isTable, AttachmentField parent) {
            this.template = template;
            this.templateName = templateName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.isTable = isTable;
            this.parent = parent;
        }

        public long getTemplate() {
            return template;
        }

        public void setTemplate(long template) {
            this.template = template;
        }

        public String getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(String fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public boolean isTable() {
            return isTable;
        }

        public void setTable(boolean table) {
            isTable = table;
        }

        public AttachmentField getParent() {
            return parent;
        }

        public void setParent(AttachmentField parent) {
            this.parent = parent;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }
    }



    /**
     * The tab key comes from the cached schemetab, defaulting to "tabap". Returns false only when
     * the cached schemescene is "wfforpc", that tab control exists and businesskey is non-empty;
     * otherwise true.
     */
    @Override
    protected boolean needExeAiAttachment() {
        String schemetabKey =
                StringUtils.isNotEmpty(this.getPageCache().get("schemetab"))
                        ? this.getPageCache().get("schemetab")
                        : "tabap";
        Tab tab = this.getControl(schemetabKey);
        String billId = this.getPageCache().get("businesskey");
        if ("wfforpc".equals(this.getPageCache().get("schemescene")) && tab != null
                && StringUtils.isNotEmpty(billId)) {
            return false;
        }
        return true;
    }

    /**
     * For a non-empty result the control is made visible, the parsed map is cached through
     * cacheParam and sent to the control with needRefreshBtn. Only statuses "succeed" (any case),
     * "failed", "running" and "exception" get a version and make the method return true; an empty
     * result or a parse failure returns false.
     */
    @Override
    protected boolean processResult(String result) {
        logger.info(result);
        CustomControl control = (CustomControl)this.getView().getControl(this.getSmartPanelKey());
        boolean refreshed = false;
        if (StringUtils.isNotEmpty(result)) {
            visibleCustomControl(true);
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                // 缓存参数
                cacheParam(map);
                String status = (String)map.get("status");
                if ("succeed".equalsIgnoreCase(status)
                        || "failed".equals(status)
                        || "running".equals(status)
                        || "exception".equals(status)) {
                    map.put("version", System.nanoTime());
                    refreshed = true;
                }
                // 是否显示重新处理按钮
                map.put("needRefreshBtn", needRefreshBtn());
                control.setData(map);

            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return refreshed;
    }

    /**
     * Adds needAiTips false and the reprocess scope to the superclass parameters; each call
     * queries idi_param_config again for the scope.
     */
    @Override
    protected Map<String, Object> achieveCustomParamMap() {
        Map<String, Object> paramMap = super.achieveCustomParamMap();
        // 默认不需要AI提示，false
        paramMap.put(KEY_NEEDAITIPS, false);

        String ctrlParam = queryIDIParam("reprocessDataScope", "none");
        // 重新处理附件的范围
        paramMap.put(KEY_PREPROCESSSCOPE, ctrlParam);
        return paramMap;
    }

    /**
     * 从参数管理中获取结果
     * 
     * @param paramKey
     * @param defaultValue
     * @return
     */
    protected String queryIDIParam(String paramKey, String defaultValue) {
        String ctrlParam = null;
        try {
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("idi_param_config", "param_val", new QFilter[]{
                            new QFilter("param_key", "=", paramKey)});
            ctrlParam = dynamicObject.getString("param_val");
        } catch (Exception e) {
            logger.error(e);
        }
        if (StringUtils.isEmpty(ctrlParam)
                || (!"all".equals(ctrlParam) && !"partial".equals(ctrlParam))) {
            ctrlParam = defaultValue;
        }
        return ctrlParam;
    }

    /**
     * 检查财务AI助手使用的相关license
     */
    protected boolean checkFgptasLicense() {
        boolean isXK = LicenseServiceHelper.getModeType() == 4;
        if (isXK) {
            RequestContext rc = RequestContext.get();
            LicenseCheckResult checkResult =
                    LicenseServiceHelper.checkUserInGroup(rc.getCurrUserId(), LICENSE_FGPTASID_XK);
            boolean hasLicense = checkResult.getHasLicense();
            if (!hasLicense) {
                String msg = ResManager.loadKDString("没有“智能审核用户”中“智能审核助手”模块许可，请联系管理员。",
                    "AISmartPanelPlugin_10", "bos-ext-data", new Object[0]);
                this.getView().showMessage(msg);
                return false;
            }
            return true;
        }
        String version = LicenseServiceHelper.getProductVersion();
        // A non-numeric version string makes the BigDecimal constructor throw
        // NumberFormatException, which is not caught here.
        BigDecimal versionNum = new BigDecimal(version);
        if (versionNum.compareTo(BigDecimal.valueOf(6.0)) > 0) {
            RequestContext rc = RequestContext.get();
            LicenseCheckResult checkResult =
                    LicenseServiceHelper.checkUserInGroup(rc.getCurrUserId(), LICENSE_FGPTASID);
            boolean hasLicense = checkResult.getHasLicense();
            if (!hasLicense) {
                String msg = checkResult.getMsg();
                // Only the exact strings "7.0" and "8.0" get their own texts; other versions above
                // 6.0 show the message from the license check.
                if ("7.0".equals(version)) {
                    msg = ResManager.loadKDString("没有“AI财务助手”许可，请联系管理员。", "AISmartPanelPlugin_7",
                        "bos-ext-data", new Object[0]);
                }
                if ("8.0".equals(version)) {
                    msg = ResManager.loadKDString("没有“智能审核助手”许可，请联系管理员。", "AISmartPanelPlugin_8",
                        "bos-ext-data", new Object[0]);
                }
                this.getView().showMessage(msg);
                return false;
            }
        } else if (versionNum.compareTo(BigDecimal.valueOf(1.0)) > 0) {
            this.getView().showMessage(ResManager.loadKDString(
                "当前许可版本低，无法使用AI附件检查相关功能，请将许可升级至7.0及以上，并购买AI财务助手（7.0）或智能审核助手（8.0）许可进行使用。",
                "AISmartPanelPlugin_9", "bos-ext-data", new Object[0]));
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    protected void handleSaveAdjustResult(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        logger.info("AISmartPanelPlugin#handleSaveAdjustResult: eventArgs=" + eventArgs);
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        try {
            // eventArgs 可能不是 JSON 对象，先做前缀校验避免误解析
            String trimmed = eventArgs.trim();
            if (!trimmed.startsWith("{")) {
                logger.warn("AISmartPanelPlugin#handleSaveAdjustResult: eventArgs is not a JSON object, skip. eventArgs="
                        + eventArgs);
                return;
            }
            Map<String, Object> argsMap = JSONObject.parseObject(trimmed, Map.class);
            String highLightAttr = (String)argsMap.get("highLightAttr");
            String passStatus = (String)argsMap.get("passStatus");
            String adjustReason = (String)argsMap.get("adjustReason");
            String statusFilter = (String)argsMap.get("statusFilter");
            // Only a JSON boolean true counts; a string such as "true" gives false.
            Boolean filterAI = Boolean.TRUE.equals(argsMap.get("filterAI"));
            String taskId = getAdjustTaskId();
            String source = getAdjustSource();
            // The save needs both a workflow task id and highLightAttr; without either it stops
            // before calling the service.
            if (StringUtils.isEmpty(taskId) || StringUtils.isEmpty(highLightAttr)) {
                logger.warn("AISmartPanelPlugin#handleSaveAdjustResult: taskId or highLightAttr is blank. taskId="
                        + taskId + ", highLightAttr=" + highLightAttr);
                return;
            }
            Object[] params = new Object[]{taskId, highLightAttr, passStatus, adjustReason, source};
            Object result = DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                    "saveAdjustResult", params);
            logger.info("AISmartPanelPlugin#handleSaveAdjustResult: result=" + result + ", source=" + source
                    + ", taskId=" + taskId);
            if (Boolean.TRUE.equals(result)) {
                refreshPanelAfterAdjust(statusFilter, filterAI);
            }
        } catch (Exception ex) {
            logger.error("AISmartPanelPlugin#handleSaveAdjustResult error", ex);
        }
    }

    /**
     * The workflow task id as text, or null when achieveWorkFlowTaskId returns null, which makes
     * handleSaveAdjustResult skip the save.
     */
    protected String getAdjustTaskId() {
        Object workflowTaskId = achieveWorkFlowTaskId();
        return workflowTaskId == null ? null : String.valueOf(workflowTaskId);
    }

    /**
     * 获取审核结果来源类型
     *
     * @return 1:SSC 2:工作流
     */
    protected String getAdjustSource() {
        return ADJUST_SOURCE_WORKFLOW;
    }

    @SuppressWarnings("unchecked")
    protected void refreshPanelAfterAdjust(String statusFilter, Boolean filterAI) {
        String billType = this.getPageCache().get("billType");
        String billId = this.getPageCache().get("billId");
        String schemaNumber = this.getPageCache().get("schemaNumber");
        if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(billId)) {
            return;
        }
        boolean multiSchema =
                StringUtils.isNotEmpty(schemaNumber) && schemaNumber.indexOf(",") > 0;
        // Re-rendering is tried first; a false return or an exception leads to a full
        // updateSmartPanel run. statusFilter and filterAI are used only on this re-rendering path.
        if (USE_OPTIMISTIC_REFRESH) {
            try {
                if (renderPanelByLastResult(billType, billId, schemaNumber, statusFilter, filterAI)) {
                    return;
                }
                logger.info("AISmartPanelPlugin#refreshPanelAfterAdjust: optimistic refresh returned false, fallback to re-execute.");
            } catch (Exception ex) {
                logger.error("AISmartPanelPlugin#refreshPanelAfterAdjust: optimistic refresh error, fallback to re-execute.", ex);
            }
        }
        if (multiSchema) {
            updateSmartPanel(billType, billId, Arrays.asList(schemaNumber.split(",")), false);
        } else {
            updateSmartPanel(billType, billId, schemaNumber, false);
        }
    }

    /**
     * Asks IDISchemaService.renderLastResult for the stored result with the current filters. An
     * empty result returns false so the caller falls back, and otherwise the return value of the
     * chosen result handler decides whether the fallback runs.
     */
    protected boolean renderPanelByLastResult(String billType, String billId, String schemaNumber,
            String statusFilter, Boolean filterAI) {
        Object pk = billId;
        MainEntityType met = EntityMetadataCache.getDataEntityType(billType);
        // The bill id arrives as text and is converted to Long only when the entity's primary key
        // property type is long, so the service gets the key type the entity uses.
        if (met.getPrimaryKey().getPropertyType().equals(Long.TYPE)) {
            pk = Long.valueOf(billId);
        }
        String pageId = getBillPageId();
        Map<String, Object> paramMap = achieveCustomParamMap();
        if (StringUtils.isNotEmpty(statusFilter)) {
            paramMap.put(KEY_FILTERTYPE, statusFilter);
        }
        if (Boolean.TRUE.equals(filterAI)) {
            paramMap.put(KEY_FILTERAI, Boolean.TRUE);
        }
        Object[] params = new Object[]{pk, billType, schemaNumber, pageId, paramMap};
        String result = (String)DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaService", "renderLastResult", params);
        if (StringUtils.isEmpty(result)) {
            return false;
        }
        // wfforpc 场景由工作流处理结果渲染
        if (!"wfforpc".equals(this.getPageCache().get("schemescene"))) {
            return processResult(result);
        }
        return processResultByWorkFlow(result);
    }

}
