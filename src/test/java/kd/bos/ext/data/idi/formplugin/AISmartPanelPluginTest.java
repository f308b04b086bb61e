/*
 * Exercises AISmartPanelPlugin on a bill page ai_bill whose container fp holds the custom control
 * customcontrolap, next to a tab control tabap. A test opens the page through Host, either bound
 * to bill B1 or unbound in a workflow scheme scene, fires the panel's custom events, and checks
 * several things: the payloads pushed to the control, the service calls recorded by Services, and
 * the messages, tips, errors and forms the view got. Licensed skips the licence check so the
 * attachment features behind it can be tested; attachments() loads one template and a set of audit
 * records for those tests.
 */
package kd.bos.ext.data.idi.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FgptasService;
import standin.GaiService;
import standin.Host;
import standin.IdiService;
import standin.Images;
import standin.Metadata;
import standin.Services;

/**
 * AI smart panel: AISmartPanelPlugin on a business bill page holding customcontrolap.
 */
public class AISmartPanelPluginTest {

    /** Test-only: the panel with its licence check passed, to test what lies behind it. */
    public static class Licensed extends AISmartPanelPlugin {
        /**
         * Returning true lets viewAuditElement, inquiriesAi and preprocessAttachment run past the
         * licence refusal.
         */
        @Override
        protected boolean checkFgptasLicense() {
            return true;
        }
    }

    /**
     * Primary key of bill B1; it binds the page, serves as the workflow businesskey and keys the
     * attachment records.
     */
    private long billId;

    @Before
    public void setUp() {
        Host.reset();
        // Metadata is written in relaxed JSON with unquoted keys and single quotes.
        Metadata.register("{id:'ai_bill',kind:'bill',fields:{billno:{type:'text'}},controls:[{key:'fp',type:'container',"
                + "items:[{key:'customcontrolap',type:'customcontrol'}]},{key:'tabap',type:'tab'}]}");
        billId = (Long) save("ai_bill", "billno", "B1").getPkValue();
        save("idi_schema", "number", "S1", "sourceentitynumber", "ai_bill");
        // Gives scheme S1 on ai_bill a succeed conclusion, so a scheme run returns status succeed.
        IdiService.setConclusion("S1", "{status:'succeed',title:'T'}");
    }

    /**
     * kv holds field and value pairs in turn; the saved object is returned so its primary key is
     * set.
     */
    private static DynamicObject save(String entity, String... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set(kv[i], kv[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {o})[0];
    }

    /** Opens the bill page with page-cache pairs: bound to the bill, or unbound in a scheme scene. */
    private FormView open(AISmartPanelPlugin plugin, String... cache) {
        // The page cache pairs go into the page; a schemescene key opens the page unbound (null
        // bill id), otherwise it is bound to B1.
        Map<String, String> c = new HashMap<>();
        for (int i = 0; i < cache.length; i += 2) {
            c.put(cache[i], cache[i + 1]);
        }
        return Host.open("ai_bill", c, null, c.containsKey("schemescene") ? null : billId, plugin);
    }

    /** The workflow page of task T1 for the bill (the bill page id P1 when given). */
    private FormView workflow(String billPageId) {
        // Workflow scene wfforpc for task T1 on B1 and scheme S1; a null billPageId stands for a
        // workflow page with no bill page behind it.
        return open(new AISmartPanelPlugin(), "schemescene", "wfforpc", "businesskey", "" + billId, "entitynumber",
                "ai_bill", "schemenumber", "S1", "taskid", "T1", "billPageId", billPageId);
    }

    /**
     * Every payload the control received, in order; shown() gives only the last one.
     */
    private static List<Object> payloads(FormView v) {
        return ((CustomControl) v.getControl("customcontrolap")).getPayloads();
    }

    private static Map<?, ?> shown(FormView v) {
        return (Map<?, ?>) ((CustomControl) v.getControl("customcontrolap")).getData();
    }

    private static void fire(FormView v, String event, String args) {
        Host.customEvent(v, "customcontrolap", event, args);
    }

    private static List<Object[]> calls(String service, String method) {
        return Services.calls(service, method);
    }

    private static Map<String, Object> rec(String file, Long template, String status, String result) {
        Map<String, Object> r = new HashMap<>();
        r.put("uniqueId", file);
        r.put("attachName", file + ".pdf");
        r.put("source", "1");
        r.put("previewUrl", "http://f/" + file);
        r.put("attachTemplate", template);
        r.put("auditElementStatus", status);
        r.put("auditElementResult", result);
        return r;
    }

    /** Template 7 (header amount, memo; table rows: item, qty) and file f1: two valid results, one error. */
    private void attachments() {
        // Template 7 has a header group h (amount, memo) and an entry group rows (item, qty, with
        // qty typed number).
        FgptasService.setTemplate(7L, JSON.parseObject("{name:'Inv',details:[{groupNo:'h',isEntry:false,"
                + "auditElementList:[{elementNo:'amount',elementName:'Amt',fieldType:'text'},{elementNo:'memo',"
                + "elementName:'Memo',fieldType:'text'}]},{groupName:'Rows',groupNo:'rows',isEntry:true,auditElementList:"
                + "[{elementNo:'item',elementName:'Item',fieldType:'text'},{elementNo:'qty',elementName:'Qty',"
                + "fieldType:'number'}]}]}"));
        // File f1 gets a status 1 header result with an empty memo, a status 1 table result, a
        // status 2 error text, a status 3 result with errorType 1, and a status 1 record on
        // template 8, which is not set.
        FgptasService.setRecords(billId, Arrays.asList(rec("f1", 7L, "1", "{amount:'100',memo:''}"),
                rec("f1", 7L, "1", "{rows:[{item:'pen'},{item:5,qty:2}]}"), rec("f1", 7L, "2", "Amount differs"),
                rec("f1", 7L, "3", "{errorType:1}"), rec("f1", 8L, "1", "{amount:'1'}")));
    }

    /**
     * Each table row lists its elements as "Name：value<br>", and rows are separated by an extra
     * "<br>"; the numeric item 5 shows as "5".
     */
    private static final String TABLE = "Item：pen<br><br>Item：5<br>Qty：2<br>";

    /**
     * On the scheme tab, selecting the tab runs the scheme once. Saving the adjustment sends task
     * T1, the field, the pass status, the reason and "2", then redraws from the last result with
     * filterAI kept, which makes two payloads. Without a bill page id, the tab selection and the
     * save each run the scheme, which brings the total to 3.
     */
    @Test
    public void saveAdjustRedrawsFromLastResultElseRunsSchemeAgain() {
        FormView v = workflow("P1");
        Host.selectTab(v, "tabap", "tabpageap_advappscheme");
        fire(v, "saveAdjustResult", "{highLightAttr:'amount',passStatus:'1',adjustReason:'ok',filterAI:true}");
        assertEquals(Arrays.asList("T1", "amount", "1", "ok", "2"),
                Arrays.asList(calls("IDISchemaService", "saveAdjustResult").get(0)));
        assertEquals(true, ((Map<?, ?>) calls("IDISchemaService", "renderLastResult").get(0)[4]).get("filterAI"));
        assertEquals(1, calls("IDISchemaService", "executeSchema").size());
        assertEquals(2, payloads(v).size());
        assertEquals("succeed", shown(v).get("status"));
        FormView w = workflow(null);
        Host.selectTab(w, "tabap", "tabpageap_advappscheme");
        fire(w, "saveAdjustResult", "{highLightAttr:'amount'}");
        assertEquals(3, calls("IDISchemaService", "executeSchema").size());
        assertEquals(2, payloads(w).size());
    }

    /**
     * If the scheme tab was never selected, the adjustment is still saved but nothing is redrawn
     * or pushed. Blank args, non-JSON args, a missing highLightAttr, and a page with no task id
     * all stop before the service.
     */
    @Test
    public void saveAdjustStopsQuietlyOnBlankOrNonJsonArgsOrMissingTaskOrHighLight() {
        FormView v = workflow("P1");
        fire(v, "saveAdjustResult", "{highLightAttr:'amount'}");
        assertEquals(1, calls("IDISchemaService", "saveAdjustResult").size());
        assertTrue(calls("IDISchemaService", "renderLastResult").isEmpty());
        fire(v, "saveAdjustResult", "");
        fire(v, "saveAdjustResult", "amount");
        fire(v, "saveAdjustResult", "{passStatus:'1'}");
        fire(open(new AISmartPanelPlugin()), "saveAdjustResult", "{highLightAttr:'amount'}");
        assertEquals(1, calls("IDISchemaService", "saveAdjustResult").size());
        assertTrue(payloads(v).isEmpty());
    }

    /**
     * On a bound page the query passes bill id, entity and page id, asks for AI attachments, and
     * carries filterType only. Payloads count opening, asyncExecute and the filter. The result
     * adds needRefreshBtn and a Long version. filterResultByAi adds filterAI. On the workflow
     * scheme tab, needAiAttachment is false and neither filter key is sent.
     */
    @Test
    public void filterResultQueriesWithTheFiltersTheSceneAllows() {
        FormView v = open(new AISmartPanelPlugin());
        fire(v, "asyncExecute", null);
        fire(v, "filterResult", "failed");
        Object[] call = calls("IDISchemaParallelService", "querySchemaResult").get(0);
        assertEquals(Arrays.asList(billId, "ai_bill", v.getPageId()), Arrays.asList(call).subList(0, 3));
        Map<?, ?> params = (Map<?, ?>) call[3];
        assertEquals(Arrays.asList(true, "failed", null), Arrays.asList(params.get("needAiAttachment"),
                params.get("filterType"), params.get("filterAI")));
        assertEquals(3, payloads(v).size());
        assertEquals(Arrays.asList("succeed", true), Arrays.asList(shown(v).get("status"), shown(v).get("needRefreshBtn")));
        assertTrue(shown(v).get("version") instanceof Long);
        fire(v, "filterResultByAi", "failed");
        assertEquals(true, ((Map<?, ?>) calls("IDISchemaParallelService", "querySchemaResult").get(1)[3]).get("filterAI"));
        assertEquals(4, payloads(v).size());
        FormView w = workflow("P1");
        Host.selectTab(w, "tabap", "tabpageap_advappscheme");
        fire(w, "filterResultByAi", "failed");
        params = (Map<?, ?>) calls("IDISchemaParallelService", "querySchemaResult").get(2)[3];
        assertEquals(false, params.get("needAiAttachment"));
        assertFalse(params.containsKey("filterType") || params.containsKey("filterAI"));
        assertEquals(2, payloads(w).size());
    }

    /**
     * Without the licence, each of the three events adds the same message and calls no service or
     * assistant; the only payload is the one sent when the page opened.
     */
    @Test
    public void licenceRefusesAttachmentFeaturesWithItsMessage() {
        attachments();
        FormView v = open(new AISmartPanelPlugin());
        for (String event : new String[] {"viewAuditElement", "inquiriesAi", "preprocessAttachment"}) {
            fire(v, event, null);
        }
        assertEquals(Collections.nCopies(3, "没有“智能审核助手”许可，请联系管理员。"), v.getMessages());
        assertTrue(calls("IModalPreProcessService", "getPreProcessResult").isEmpty());
        assertTrue(calls("BillAuditService", "manualRetryBillAudit").isEmpty());
        assertNull(GaiService.last());
        assertEquals(1, payloads(v).size());
    }

    /**
     * No idi_param_config row exists here, so viewNeedRefreshBtn is false; fileName, url and
     * sourceType come from attachName, previewUrl and source.
     */
    @Test
    public void viewAuditElementSendsDrawerPerFile() {
        attachments();
        FormView v = open(new Licensed());
        fire(v, "viewAuditElement", null);
        Map<?, ?> p = shown(v);
        assertEquals(Arrays.asList("viewAuditElement", true, false), Arrays.asList(p.get("action"),
                p.get("needRefreshBtn"), p.get("viewNeedRefreshBtn")));
        Map<?, ?> file = (Map<?, ?>) ((List<?>) p.get("data")).get(0);
        assertEquals(Arrays.asList("f1.pdf", "http://f/f1", "1", "f1"), Arrays.asList(file.get("fileName"),
                file.get("url"), file.get("sourceType"), file.get("uniqueId")));
        // The empty memo is left out. The status 3 record and the record on template 8 add no
        // entry to f1's content.
        assertEquals("[{name=Inv, desc=Amt：100<br>}, {name=Inv, desc=" + TABLE + "}, {error=Amount differs}]",
                file.get("content").toString());
    }

    @Test
    public void errorTextsPerStatusAndErrorType() {
        // Each case is {status, result, expected error}: status 3 maps errorType 1 to 6 to a text,
        // whether given as number or string, and an unknown type or non-JSON result gives "".
        // Status 4 and a null status each have a fixed text, and status 2 with a null result gives
        // a null error.
        String[][] cases = {{"3", "{errorType:1}", "OCR识别异常"}, {"3", "{errorType:'2'}", "知识库构建失败"},
            {"3", "{errorType:3}", "大模型调用异常"}, {"3", "{errorType:4}", "视觉识别服务处理失败"},
            {"3", "{errorType:5}", "文件解析异常"}, {"3", "{errorType:6}", "未知异常"}, {"3", "{errorType:9}", ""},
            {"3", "bad", ""}, {"4", null, "无匹配的附件模板，该附件无需检查或按需调整附件模板描述"},
            {null, null, "AI解析异常。"}, {"2", null, null}};
        List<Map<String, Object>> records = new ArrayList<>();
        for (int i = 0; i < cases.length; i++) {
            records.add(rec("f" + i, null, cases[i][0], cases[i][1]));
        }
        FgptasService.setRecords(billId, records);
        FormView v = open(new Licensed());
        fire(v, "viewAuditElement", null);
        List<?> data = (List<?>) shown(v).get("data");
        assertEquals(cases.length, data.size());
        for (Object o : data) {
            Map<?, ?> file = (Map<?, ?>) o;
            // Takes the case index back from uniqueId f<i>, so the check does not depend on the
            // order of the files.
            String[] c = cases[Integer.parseInt(((String) file.get("uniqueId")).substring(1))];
            assertEquals(c[2], ((Map<?, ?>) ((List<?>) file.get("content")).get(0)).get("error"));
        }
    }

    /**
     * With no records, the event reports an error: null before any tips are set and the tips text
     * after. Once records exist, the tips go into viewAuditElementTips, and the data key is kept
     * with a null value.
     */
    @Test
    public void viewAuditElementTipsReplaceDataOrShowAsError() {
        FormView v = open(new Licensed());
        fire(v, "viewAuditElement", null);
        FgptasService.setTips(billId, "Processing");
        fire(v, "viewAuditElement", null);
        assertEquals(Arrays.asList(null, "Processing"), v.getErrors());
        attachments();
        fire(v, "viewAuditElement", null);
        assertEquals("Processing", shown(v).get("viewAuditElementTips"));
        assertTrue(shown(v).containsKey("data") && shown(v).get("data") == null);
    }

    @Test
    public void inquiriesAiSendsValidResultsToTheAssistant() {
        // The enabled fgptas_audit_init row supplies process PR1, which is sent to the assistant
        // with the page id.
        Metadata.register("{id:'fgptas_audit_init',kind:'basedata',fields:{process:{type:'text'},enable:{type:'text'}}}");
        save("fgptas_audit_init", "process", "PR1", "enable", "1");
        attachments();
        FormView v = open(new Licensed());
        fire(v, "inquiriesAi", null);
        // The text joins each valid result's template name and description, with an extra "<br>"
        // before the table rows; the status 2 error is not sent.
        assertEquals(Arrays.asList("PR1", v.getPageId(), "Inv<br>Amt：100<br>Inv<br><br>" + TABLE),
                Arrays.asList(GaiService.last()));
    }

    @Test
    public void preprocessAttachmentRefreshesOrNotifies() {
        FormView v = open(new Licensed());
        fire(v, "preprocessAttachment", null);
        assertEquals(Collections.singletonList("单据没有可处理的附件。"), v.getErrors());
        attachments();
        fire(v, "preprocessAttachment", null);
        assertEquals(Arrays.asList("ai_bill", billId, "none"),
                Arrays.asList(calls("BillAuditService", "manualRetryBillAudit").get(1)));
        // The refresh payload holds exactly two keys, one of them action.
        assertEquals(Arrays.asList("refreshResult", 2), Arrays.asList(shown(v).get("action"), shown(v).size()));
    }

    @Test
    public void reprocessScopeFromParamConfig() {
        attachments();
        FormView v = open(new Licensed());
        DynamicObject row = save("idi_param_config", "param_key", "reprocessDataScope", "param_val", "all");
        List<Object> seen = new ArrayList<>();
        for (String value : new String[] {"all", "partial", "other"}) {
            row.set("param_val", value);
            SaveServiceHelper.save(new DynamicObject[] {row});
            fire(v, "preprocessAttachment", null);
            fire(v, "viewAuditElement", null);
            // Each pass adds two values, so seen.size() / 2 is the pass number and picks that
            // pass's retry call.
            seen.add(calls("BillAuditService", "manualRetryBillAudit").get(seen.size() / 2)[2]);
            seen.add(shown(v).get("viewNeedRefreshBtn"));
        }
        // A param_val outside all and partial is sent as none and hides the refresh button.
        assertEquals(Arrays.asList("all", true, "partial", true, "none", false), seen);
        row.set("param_val", "all");
        SaveServiceHelper.save(new DynamicObject[] {row});
        // With isFile set in the page cache, the button stays hidden even when the scope is all.
        v.getPageCache().put("isFile", "true");
        fire(v, "viewAuditElement", null);
        assertEquals(false, shown(v).get("viewNeedRefreshBtn"));
    }

    @Test
    public void viewAttachmentOpensPreviewUrlOrBillImage() {
        FormView v = open(new AISmartPanelPlugin());
        Images.register("IMG1", "" + billId, "http://img/1");
        fire(v, "viewAttachment", "[{sourceType:1,url:'http://f/1'}]");
        fire(v, "viewAttachment", "[{sourceType:2}]");
        List<Object> seen = new ArrayList<>();
        for (FormShowParameter p : v.getShownForms()) {
            seen.addAll(Arrays.asList(p.getFormId(), p.getCustomParam("viewUrl"), p.getOpenStyle().getShowType()));
        }
        assertEquals(Arrays.asList("idi_viewurl", "http://f/1", ShowType.Modal, "idi_viewurl", "http://img/1",
                ShowType.Modal), seen);
    }

    @Test
    public void viewAttachmentTipsWhenNoUrlOrImage() {
        FormView v = open(new AISmartPanelPlugin());
        // b2's image has an empty id and b3's image has a null url; neither opens a preview.
        Images.register("", "b2", "http://img/2");
        Images.register("IMG3", "b3", null);
        fire(v, "viewAttachment", "[{sourceType:1}]");
        // The billId page cache entry selects which bill's image is looked up; no image is
        // registered for B1 in this test.
        for (String bill : new String[] {"" + billId, "b2", "b3"}) {
            v.getPageCache().put("billId", bill);
            fire(v, "viewAttachment", "[{sourceType:2}]");
        }
        assertEquals(Arrays.asList("附件预览地址为空，请在附件模板检查附件是否正常。", "单据无影像，请先上传影像。",
                "单据无影像，请先上传影像。", "单据无影像，请先上传影像。"), v.getTips());
        assertTrue(v.getShownForms().isEmpty());
    }
}
