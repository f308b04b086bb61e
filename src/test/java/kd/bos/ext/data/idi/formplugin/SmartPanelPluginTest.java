/*
 * Tests SmartPanelPlugin on the cas_paybill page, where the custom control customcontrolap sits
 * inside flexpanelap and receives payload maps from the plugin. data reads the latest payload, and
 * getPayloads reads the whole history. Most tests fire events on that control through
 * Host.customEvent, then check which IDISchemaService or IDISchemaParallelService method was
 * called with which arguments (Services records each call as an Object array). They also check
 * what the panel shows and which forms, tips, confirms or URLs the view recorded. setUp saves two
 * orgs, one bill in Org A, and schemes S1 (succeed) and S2 (failed), both sourced from
 * cas_paybill.
 */
package kd.bos.ext.data.idi.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Chats;
import standin.Grants;
import standin.Host;
import standin.IdiService;
import standin.Images;
import standin.Metadata;
import standin.Services;

/**
 * PC smart panel: SmartPanelPlugin on a business bill page run by the stand-in host.
 */
public class SmartPanelPluginTest {

    /**
     * Key of the custom control that carries panel payloads and receives the events fired by the
     * tests.
     */
    private static final String P = "customcontrolap";
    private static final String SVC = "IDISchemaService";
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject bill;
    private DynamicObject s1;

    @Before
    public void setUp() {
        Host.reset();
        Metadata.register("{id:'bos_org',kind:'basedata',fields:{name:{type:'text'}}}");
        // flexpanelap wraps the custom control, so hiding the panel shows up as flexpanelap
        // turning invisible; tabap holds the scheme tab used by the workflow test.
        Metadata.register("{id:'cas_paybill',kind:'bill',appId:'cas',orgField:'org',"
                + "plugins:['kd.bos.ext.data.idi.formplugin.SmartPanelPlugin'],"
                + "fields:{billno:{type:'text'},org:{type:'basedata',entity:'bos_org'}},entries:{entry:{amt:{type:'integer'}}},"
                + "controls:[{key:'main',type:'container',items:[{key:'billno',type:'field'},"
                + "{key:'flexpanelap',type:'container',items:[{key:'customcontrolap',type:'customcontrol'}]}]},"
                + "{key:'tabap',type:'tab',items:[{key:'tabpageap_advappscheme',type:'container'}]}]}");
        orgA = save("bos_org", "name", "Org A");
        orgB = save("bos_org", "name", "Org B");
        bill = save("cas_paybill", "billno", "B1", "org", orgA);
        s1 = save("idi_schema", "number", "S1", "name", "s1", "sourceentitynumber", "cas_paybill");
        save("idi_schema", "number", "S2", "name", "s2", "sourceentitynumber", "cas_paybill");
        IdiService.setConclusion("S1", "{status:'succeed',title:'T1'}");
        IdiService.setConclusion("S2", "{status:'failed',title:'T2'}");
    }

    /**
     * kv alternates field name and value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {o})[0];
    }

    /**
     * cache holds key/value pairs for the page cache, and a null pk opens the page as a new bill.
     */
    private static FormView open(Object pk, String... cache) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < cache.length; i += 2) {
            m.put(cache[i], cache[i + 1]);
        }
        return Host.open("cas_paybill", m, null, pk);
    }

    private static CustomControl panel(FormView v) {
        return (CustomControl) v.getControl(P);
    }

    private static Map<?, ?> data(FormView v) {
        return (Map<?, ?>) panel(v).getData();
    }

    private static SmartPanelPlugin plugin(FormView v) {
        // The bill metadata registers only this plugin, so it is the first entry in the view's
        // plugin list.
        return (SmartPanelPlugin) v.getPlugins().get(0);
    }

    private static Object[] last(String service, String method) {
        List<Object[]> calls = Services.calls(service, method);
        // With no recorded calls, get(-1) throws, so callers must fire an event that reaches the
        // method first.
        return calls.get(calls.size() - 1);
    }

    private static void fire(FormView v, String name, String args) {
        Host.customEvent(v, P, name, args);
    }

    @Test
    public void boundBillAsksAsyncExecuteWhichShowsTheSchemeResultAndKeepsItsIds() {
        // Opening a saved bill only tells the client to send asyncExecute; the scheme runs when
        // that event comes back.
        FormView v = open(bill.getPkValue());
        assertEquals("asyncExecute", data(v).get("action"));
        assertNotNull(data(v).get("version"));
        fire(v, "asyncExecute", null);
        Object[] call = last(SVC, "executeSchemaByPageId");
        // executeSchemaByPageId receives the bill's primary key, the entity number and this page's
        // id as its first three arguments.
        assertEquals(Arrays.asList(bill.getPkValue(), "cas_paybill", v.getPageId()), Arrays.asList(call).subList(0, 3));
        assertEquals("T1", data(v).get("title"));
        assertEquals(Boolean.TRUE, data(v).get("needRefreshBtn"));
        assertTrue(data(v).get("version") instanceof Long);
        assertEquals(Boolean.TRUE, v.getVisible("flexpanelap"));
        fire(v, "refreshResult", null);
        // On refresh, the fourth argument is a map carrying S1's id as a string, the previous
        // result id 1, isFile false and needRefreshAiResult true, and the service's next result id
        // 2 then reaches the payload.
        Map<?, ?> params = (Map<?, ?>) last(SVC, "executeSchemaByPageId")[3];
        assertEquals(String.valueOf(s1.getPkValue()), params.get("schemaId"));
        assertEquals("1", params.get("schemaResultId"));
        assertEquals(Boolean.FALSE, params.get("isFile"));
        assertEquals(Boolean.TRUE, params.get("needRefreshAiResult"));
        assertEquals("2", data(v).get("schemaResultId"));
    }

    @Test
    public void schemeNumbersAndParallelChooseTheCallAndOtherStatusesHideThePanel() {
        // Two numbers in schemaNumber go to executeSchemaByList as a list, so S2's failed title T2
        // is shown; one number goes to executeSchema as a string.
        FormView v = open(bill.getPkValue(), "schemaNumber", "S2,S1");
        fire(v, "asyncExecute", null);
        assertEquals(Arrays.asList("S2", "S1"), last(SVC, "executeSchemaByList")[2]);
        assertEquals("T2", data(v).get("title"));
        v.getPageCache().put("schemaNumber", "S1");
        fire(v, "asyncExecute", null);
        assertEquals("S1", last(SVC, "executeSchema")[2]);
        assertEquals("T1", data(v).get("title"));
        // With isParallel true and no schemaNumber, refreshing goes to the parallel service's
        // executeSchemaByBillId instead.
        v.getPageCache().put("isParallel", "true");
        v.getPageCache().remove("schemaNumber");
        fire(v, "refreshResult", null);
        assertEquals(1, Services.calls("IDISchemaParallelService", "executeSchemaByBillId").size());
        int shown = panel(v).getPayloads().size();
        IdiService.setConclusion("S1", "{status:'pass'}");
        fire(v, "refreshResult", null);
        assertEquals(Boolean.FALSE, v.getVisible("flexpanelap"));
        // A pass status hides flexpanelap and sends no payload, so the count stays at shown.
        assertEquals(shown, panel(v).getPayloads().size());
    }

    @Test
    public void saveOrSubmitRefreshesNewHidesAndANewBillAsksNothing() {
        FormView v = open(null);
        // A new bill with no primary key gets no payload on open.
        assertNull(data(v));
        // A successful save returning the bill's key asks the panel to refresh and makes it
        // visible.
        Host.afterDoOperation(v, "save", new OperationResult(true, Arrays.asList(bill.getPkValue())));
        assertEquals("refreshResult", data(v).get("action"));
        assertEquals(Boolean.TRUE, v.getVisible("flexpanelap"));
        fire(v, "refreshResult", null);
        assertEquals("T1", data(v).get("title"));
        Host.afterDoOperation(v, "submit", new OperationResult(false, null));
        // The failed submit adds nothing, leaving two payloads: the refresh request and the T1
        // result.
        assertEquals(2, panel(v).getPayloads().size());
        Host.afterDoOperation(v, "new", null);
        assertEquals(Boolean.FALSE, v.getVisible("flexpanelap"));
    }

    @Test
    public void workflowSchemeTabLoadsTheBillResultOnceForTheBillPage() {
        IdiService.setConclusion("S1", "{status:'pass',title:'W'}");
        // The workflow scene on a PC page defers loading until the scheme tab is selected, and the
        // cached billPageId carries a space.
        FormView v = open(bill.getPkValue(), "schemescene", "wfforpc", "businesskey", String.valueOf(bill.getPkValue()),
                "entitynumber", "cas_paybill", "schemenumber", "S1", "billPageId", "ab c", "taskid", "T9");
        assertNull(data(v));
        // Selecting any other tab loads nothing.
        Host.selectTab(v, "tabap", "tabpageap_other");
        assertNull(data(v));
        Host.selectTab(v, "tabap", "tabpageap_advappscheme");
        Object[] call = last(SVC, "executeSchema");
        // The space in billPageId reaches the service encoded as a plus sign, and the task id and
        // an approval flag travel in the fifth argument's map.
        assertEquals("ab+c", call[3]);
        assertEquals("T9", ((Map<?, ?>) call[4]).get("workFlowTaskId"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call[4]).get("isApproval"));
        assertEquals("W", data(v).get("title"));
        Host.selectTab(v, "tabap", "tabpageap_advappscheme");
        // Selecting the scheme tab again makes no second executeSchema call.
        assertEquals(1, Services.calls(SVC, "executeSchema").size());
    }

    @Test
    public void showBillFormOpensAPermittedBillInViewAndTipsOtherwise() {
        // User 1 may see cas_paybill only in Org A, so bills in Org B are refused.
        Grants.grant(1L, (Long) orgA.getPkValue(), "cas_paybill");
        FormView v = open(bill.getPkValue());
        // A permitted bill opens in view mode in a new main tab, and the panel is then told to
        // highlight billno in that new page, with needDelay set.
        fire(v, "showBillForm", "{billId:'" + bill.getPkValue() + "',entityNumber:'cas_paybill',highLightKey:'billno'}");
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        assertEquals(bill.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertNotNull(Host.page(p.getPageId()));
        assertEquals("linkBillHeightVisible", data(v).get("action"));
        assertEquals(p.getPageId(), data(v).get("pageId"));
        assertEquals("billno", data(v).get("highLightKey"));
        assertEquals(Boolean.TRUE, data(v).get("needDelay"));
        DynamicObject other = save("cas_paybill", "billno", "B2", "org", orgB);
        // Here billId is numeric rather than a string; without permission no form opens and a tip
        // naming the bill number is shown.
        fire(v, "showBillForm", "{billId:" + other.getPkValue() + ",entityNumber:'cas_paybill'}");
        assertEquals(1, v.getShownForms().size());
        assertEquals(Arrays.asList("没有单据B2的数据查看权限，请联系管理员。"), v.getTips());
    }

    @Test
    public void showBillListConfirmsOrgsWithoutPermissionAndOpensThePermittedBills() {
        Grants.grant(1L, (Long) orgA.getPkValue(), "cas_paybill");
        Object b2 = save("cas_paybill", "billno", "B2", "org", orgB).getPkValue();
        Object b3 = save("cas_paybill", "billno", "B3", "org", orgB).getPkValue();
        FormView v = open(bill.getPkValue());
        // billId is a JSON array held inside a string.
        String all = "{entityNumber:'cas_paybill',billId:'[" + bill.getPkValue() + "," + b2 + "," + b3 + "]'}";
        fire(v, "showBillList", all);
        // Of three bills, two in Org B lack permission, so the confirm counts 1 org and 2 bills,
        // and its detail lists each org name followed by CRLF.
        assertEquals("您没有以下1个组织的2张单据的查询权限，请确定是否继续查看有权限的单据。", v.getConfirm().message);
        assertEquals("Org B\r\n", v.getConfirm().detail);
        assertTrue(v.getShownForms().isEmpty());
        // Answering Yes opens a list filtered to the permitted ids only, here just the first bill.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("cas_paybill", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        QFilter f = list.getListFilterParameter().getFilter();
        assertEquals(Arrays.asList("id", "in", Arrays.asList(bill.getPkValue())), Arrays.asList(f.getProperty(), f.getCP(), f.getValue()));
        fire(v, "showBillList", "{entityNumber:'cas_paybill',billId:'[" + b2 + "]'}");
        // Answering No opens nothing.
        Host.answerConfirm(v, MessageBoxResult.No);
        assertEquals(1, v.getShownForms().size());
        fire(v, "showBillList", "{entityNumber:'cas_paybill',billId:'[" + b2 + "]'}");
        // Answering Yes when no bill is permitted filters on id = -1, which matches no row.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        f = ((ListShowParameter) v.getShownForms().get(1)).getListFilterParameter().getFilter();
        assertEquals(Arrays.asList("=", -1L), Arrays.asList(f.getCP(), f.getValue()));
        // An admin gets no confirm, and the list shows all three bills.
        Grants.addAdmin(1L);
        fire(v, "showBillList", all);
        assertNull(v.getConfirm());
        f = ((ListShowParameter) v.getShownForms().get(2)).getListFilterParameter().getFilter();
        assertEquals(new HashSet<>(Arrays.asList(bill.getPkValue(), b2, b3)), new HashSet<>((Collection<?>) f.getValue()));
    }

    @Test
    public void searchResultOpensTheImageOrTipsThatThereIsNone() {
        // Image IMG1 is linked to the bill and a URL, so its search opens the URL, while IMG2 has
        // no record and produces a tip.
        Images.register("IMG1", String.valueOf(bill.getPkValue()), "http://img/1");
        FormView v = open(bill.getPkValue());
        fire(v, "searchResult", "[{imageNo:'IMG1'}]");
        fire(v, "searchResult", "[{imageNo:'IMG2'}]");
        assertEquals(Arrays.asList("http://img/1"), v.getOpenedUrls());
        assertEquals(Arrays.asList("单据无影像，请先上传影像。"), v.getTips());
    }

    @Test
    public void chatYZJOpensAChatWithTheUser() {
        FormView v = open(bill.getPkValue());
        // The userId string is parsed into the long 123, and the chat opens from this view.
        fire(v, "chatYZJ", "{userId:'123'}");
        assertEquals(Arrays.asList(123L), Chats.lastUsers());
        assertSame(v, Chats.lastView());
    }

    @Test
    public void showInvoiceFormNeedsASerialNumber() {
        FormView v = open(bill.getPkValue());
        // An empty serial number opens nothing, so SN1's form is the only one shown.
        fire(v, "showInvoiceForm", "{serialNo:''}");
        fire(v, "showInvoiceForm", "{serialNo:'SN1'}");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals(1, v.getShownForms().size());
        assertEquals("rim_inv_collect_edit", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("SN1", p.getCustomParam("serialNo"));
        assertEquals(Boolean.FALSE, p.getCustomParam("editAllow"));
    }

    @Test
    public void showRiskCheckDataHandsTheDataToTheRiskForm() {
        FormView v = open(bill.getPkValue());
        fire(v, "showRiskCheckData", "{risk:1}");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("idi_data_riskcheck", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // The raw event argument is handed to the risk form unchanged as riskData.
        assertEquals("{risk:1}", p.getCustomParam("riskData"));
    }

    @Test
    public void parallelResultShowsTheResultKeptForThePage() {
        // On a parallel page, parallelResult sends a payload even before asyncExecute.
        FormView v = open(bill.getPkValue(), "isParallel", "true");
        fire(v, "parallelResult", null);
        assertEquals(1, panel(v).getPayloads().size());
        fire(v, "asyncExecute", null);
        fire(v, "parallelResult", null);
        // querySchemaResult takes the same bill key, entity number and page id as the direct
        // execute call.
        Object[] call = last("IDISchemaParallelService", "querySchemaResult");
        assertEquals(Arrays.asList(bill.getPkValue(), "cas_paybill", v.getPageId()), Arrays.asList(call).subList(0, 3));
        List<Object> shown = panel(v).getPayloads();
        // The three payloads are the early parallel result, the asyncExecute reply and the queried
        // result, and the last carries result id 1 with a new version.
        assertEquals(3, shown.size());
        assertEquals("1", data(v).get("schemaResultId"));
        assertFalse(data(v).get("version").equals(((Map<?, ?>) shown.get(1)).get("version")));
    }

    @Test
    public void highLightMarksTheNamedFieldsAndHasChildTellsEntries() {
        FormView v = open(bill.getPkValue());
        // Comma-separated keys with spaces still mark both billno and org with bc metadata; the
        // same event sent from billno leaves main unmarked.
        fire(v, "highLight", "{highLightKey:'billno, org'}");
        Host.customEvent(v, "billno", "highLight", "{highLightKey:'main'}");
        assertNotNull(v.getControlMetadata("billno").get("bc"));
        assertNotNull(v.getControlMetadata("org").get("bc"));
        assertNull(v.getControlMetadata("main"));
        // cas_paybill has an entry, so hasChild is true; once billType names bos_org, which has
        // none, it is false.
        assertTrue(plugin(v).hasChild());
        v.getPageCache().put("billType", "bos_org");
        assertFalse(plugin(v).hasChild());
        v.getPageCache().remove("billType");
        assertFalse(plugin(v).hasChild());
    }

    @Test
    public void rulesCastIdPanelParentBillPageIdTaskIdAndStatus() {
        Metadata.register("{id:'bd_str',kind:'basedata',pkType:'string',controls:[{key:'outer',type:'container',"
                + "items:[{key:'x',type:'field'},{key:'inner',type:'container',items:[{key:'customcontrolap',type:'customcontrol'}]}]}]}");
        FormView v = open(bill.getPkValue());
        SmartPanelPlugin p = plugin(v);
        // castId converts the given id to the entity's key type: a long for cas_paybill and a
        // string for bd_str, whose pkType is string.
        assertEquals(42L, p.castId("cas_paybill", "42"));
        assertEquals("42", p.castId("bd_str", 42));
        FormView s = Host.open("bd_str", null, null, null, new SmartPanelPlugin());
        // On bd_str the control sits inside inner, and that container is what gets hidden.
        plugin(s).visibleCustomControl(false);
        assertEquals(Boolean.FALSE, s.getVisible("inner"));
        // Outside a workflow scene the bill page id is this page's own id; in wfforpc it comes
        // from the cached billPageId, is encoded, and is null when missing.
        assertEquals(v.getPageId(), p.getBillPageId());
        assertNull(p.achieveWorkFlowTaskId());
        v.getPageCache().put("schemescene", "wfforpc");
        assertNull(p.getBillPageId());
        v.getPageCache().put("billPageId", "a b");
        assertEquals("a+b", p.getBillPageId());
        v.getPageCache().put("taskid", "T1");
        // A task id is returned only when both the wfforpc scene and a businesskey are cached;
        // page s has no taskid, so it gets null.
        assertNull(p.achieveWorkFlowTaskId());
        v.getPageCache().put("businesskey", "1");
        assertEquals("T1", p.achieveWorkFlowTaskId());
        s.getPageCache().put("schemescene", "wfforpc");
        s.getPageCache().put("businesskey", "1");
        assertNull(plugin(s).achieveWorkFlowTaskId());
        // Status checks ignore case: succeed, running and exception return true, while an empty
        // string returns false and keeps the panel, and Failed returns false and hides it.
        assertTrue(p.processResult("{status:'SUCCEED'}") && p.processResult("{status:'running'}")
                && p.processResult("{status:'exception'}"));
        assertFalse(p.processResult(""));
        assertEquals(Boolean.TRUE, v.getVisible("flexpanelap"));
        assertFalse(p.processResult("{status:'Failed'}"));
        assertEquals(Boolean.FALSE, v.getVisible("flexpanelap"));
    }
}
