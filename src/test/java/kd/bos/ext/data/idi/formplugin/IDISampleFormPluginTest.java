/*
 * Tests IDISampleFormPlugin on the sample form idi_sample. A test picks a bill, and sometimes a
 * scheme, through list pickers and runs either the matched scheme or the chosen one into
 * customcontrolap. The tests also cover the tips for missing or wrong input and the tongguo, bohui
 * and adjust buttons, which act only in approval state. setUp saves bill FK-1 and schemes S1 and
 * S2 on cas_paybill with different conclusions. open() first saves the cas_paybill entity object
 * so the form's objecttype has a value.
 */
package kd.bos.ext.data.idi.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.IdiService;
import standin.Metadata;
import standin.Services;

/**
 * Sample form: IDISampleFormPlugin on idi_sample.
 */
public class IDISampleFormPluginTest {

    private DynamicObject bill;
    private DynamicObject scheme;
    /**
     * S2 is a second scheme on the same entity, so a chosen scheme can be told apart from the
     * matched S1.
     */
    private DynamicObject scheme2;

    @Before
    public void setUp() {
        Host.reset();
        Metadata.register("{\"id\":\"cas_paybill\",\"kind\":\"bill\",\"fields\":{\"billno\":{\"type\":\"text\"}}}");
        Metadata.register("{\"id\":\"bos_entityobject\",\"kind\":\"basedata\",\"pkType\":\"string\","
                + "\"fields\":{\"number\":{\"type\":\"text\"}}}");
        bill = obj("cas_paybill", "billno", "FK-1");
        scheme = obj("idi_schema", "number", "S1", "sourceentitynumber", "cas_paybill");
        scheme2 = obj("idi_schema", "number", "S2", "sourceentitynumber", "cas_paybill");
        IdiService.setConclusion("S1", "{\"status\":\"succeed\",\"title\":\"one\"}");
        IdiService.setConclusion("S2", "{\"status\":\"failed\",\"title\":\"two\"}");
    }

    /**
     * values holds field and value pairs; the saved object comes back with its primary key.
     */
    private static DynamicObject obj(String entity, String... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set(values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {o})[0];
    }

    private static FormView open() {
        // Without this bos_entityobject record the form opens with a null objecttype, as
        // tipsForNoTypeNoBillMissingBillAndNoMatch shows.
        obj("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill");
        return Host.open("idi_sample", null, null, null);
    }

    /**
     * Clicks the field, takes the list form shown last, and returns from it with the row, or with
     * an empty selection when row is null, which the next test treats as a cancel.
     */
    private static ListShowParameter pick(FormView page, String key, ListSelectedRow row) {
        Host.click(page, key);
        ListShowParameter list = (ListShowParameter) page.getShownForms().get(page.getShownForms().size() - 1);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (row != null) {
            rows.add(row);
        }
        Host.returnFrom(page, list, rows);
        return list;
    }

    private static Map<?, ?> panel(FormView page) {
        return (Map<?, ?>) ((CustomControl) page.getControl("customcontrolap")).getData();
    }

    /**
     * The bill list is opened on cas_paybill, and objectnumber takes the picked row's number. OK
     * matches S1, whose title and primary key (as a string) reach the panel, and the control is
     * shown.
     */
    @Test
    public void picksBillAndRunsMatchedSchemeIntoPanel() {
        FormView page = open();
        assertEquals("cas_paybill", ((DynamicObject) page.getModel().getValue("objecttype")).getPkValue());
        ListShowParameter list = pick(page, "objectid", new ListSelectedRow(bill.getPkValue(), "FK-1", null));
        assertEquals("cas_paybill", list.getBillFormId());
        assertEquals("FK-1", page.getModel().getValue("objectnumber"));
        Host.click(page, "btnok");
        assertEquals("S1", page.getModel().getValue("matchschemanumber"));
        assertEquals("one", panel(page).get("title"));
        assertEquals(String.valueOf(scheme.getPkValue()), panel(page).get("schemaId"));
        assertEquals(Boolean.TRUE, page.getVisible("customcontrolap"));
    }

    @Test
    public void chosenSchemeRunsAndNewBillOrCancelClearsOrKeepsIt() {
        FormView page = open();
        page.getModel().setValue("objectid", bill.getPkValue());
        // Row with primary key 2L and number S2; the scheme list is filtered to schemes whose
        // sourceentitynumber is the bill's entity.
        ListShowParameter list = pick(page, "schemanumber", new ListSelectedRow(2L, null, "S2"));
        assertEquals("idi_schema", list.getBillFormId());
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList("sourceentitynumber", "cas_paybill"), Arrays.asList(filter.getProperty(), filter.getValue()));
        // An empty return leaves the chosen scheme as it was.
        pick(page, "schemanumber", null);
        assertEquals("S2", page.getModel().getValue("schemanumber"));
        Host.click(page, "btnok");
        assertEquals("S2", page.getModel().getValue("matchschemanumber"));
        assertEquals("two", panel(page).get("title"));
        // With a scheme chosen, OK runs it directly and never asks for a match.
        assertTrue(Services.calls("IDISchemaService", "findMatchSchema").isEmpty());
        // Changing the bill clears the chosen scheme.
        page.getModel().setValue("objectid", "7");
        assertNull(page.getModel().getValue("schemanumber"));
    }

    @Test
    public void tipsForNoTypeNoBillMissingBillAndNoMatch() {
        FormView page = Host.open("idi_sample", null, null, null);
        assertNull(page.getModel().getValue("objecttype"));
        Host.click(page, "objectid");
        Host.click(page, "schemanumber");
        Host.click(page, "btnok");
        // Both pickers refuse without an object type, and OK without a bill shows its own tip; no
        // list is opened.
        assertEquals(Arrays.asList("请先选择业务对象类型。", "请先选择业务对象类型。", "请选择单据。"), page.getTips());
        assertTrue(page.getShownForms().isEmpty());
        page = open();
        page.getModel().setValue("objectid", "999");
        Host.click(page, "btnok");
        page.getModel().setValue("objectid", bill.getPkValue());
        // Shows that a failed match clears a match left from before.
        page.getModel().setValue("matchschemanumber", "OLD");
        for (DynamicObject s : new DynamicObject[] {scheme, scheme2}) {
            s.set("sourceentitynumber", "other");
            SaveServiceHelper.save(new DynamicObject[] {s});
        }
        Host.click(page, "btnok");
        assertEquals(Arrays.asList("单据不存在。", "没有匹配的方案。"), page.getTips());
        // With no scheme left on cas_paybill, the match number is reset to an empty string and the
        // panel gets no data.
        assertEquals("", page.getModel().getValue("matchschemanumber"));
        assertNull(panel(page));
    }

    @Test
    public void approveAndRejectFileThePageResultOnlyInApproval() {
        FormView page = open();
        page.getModel().setValue("objectid", bill.getPkValue());
        Host.click(page, "tongguo");
        Host.click(page, "bohui");
        Host.click(page, "adjust");
        // Outside approval, the three clicks give exactly two tips with the same text.
        assertEquals(Arrays.asList("非审核态", "非审核态"), page.getTips());
        page.getModel().setValue("isapproval", true);
        page.getModel().setValue("workflowtaskid", 57);
        Host.click(page, "tongguo");
        // Before any scheme run, tongguo leaves isFile unset.
        assertNull(page.getPageCache().get("isFile"));
        Host.click(page, "btnok");
        Map<?, ?> params = (Map<?, ?>) Services.calls("IDISchemaService", "executeSchema").get(0)[4];
        // In approval, the scheme run is told so and gets the task id as the string "57".
        assertEquals(Arrays.asList(true, "57"), Arrays.asList(params.get("isApproval"), params.get("workFlowTaskId")));
        Host.click(page, "tongguo");
        assertEquals("true", page.getPageCache().get("isFile"));
        Host.click(page, "bohui");
        List<Object[]> rejects = Services.calls("IDISchemaResultConvertService", "tempDataToFile");
        // bohui files the temporary result by bill id, entity and this page id.
        assertEquals(Arrays.asList(bill.getPkValue(), "cas_paybill", page.getPageId()), Arrays.asList(rejects.get(0)).subList(0, 3));
        Host.click(page, "btnok");
        assertEquals(true, panel(page).get("isFile"));
        // Neither tongguo nor bohui uses the adjust service.
        assertTrue(Services.calls("IDISchemaResultFileService", "batchAdjustItemResult").isEmpty());
    }

    @Test
    public void adjustChecksFieldsAndReportsFailureOrSuccess() {
        FormView page = open();
        page.getModel().setValue("objectid", bill.getPkValue());
        page.getModel().setValue("isapproval", true);
        Host.click(page, "adjust");
        page.getModel().setValue("areaid", "A1");
        page.getModel().setValue("decisionid", "D1");
        // Each missing pair stops with its own tip: first area and decision ids, then reason and
        // status.
        Host.click(page, "adjust");
        page.getModel().setValue("reason", "ok by hand");
        page.getModel().setValue("adjuststatus", "pass");
        Host.click(page, "adjust");
        // Before any scheme run the adjustment is reported as failed.
        assertEquals(Arrays.asList("adjust failed"), page.getErrors());
        Host.click(page, "btnok");
        Host.click(page, "adjust");
        assertEquals(Arrays.asList("请输入区域ID和决策ID。", "请输入手工确认原因和手工确认状态。", "adjust success"), page.getTips());
        // The item checked is the second call recorded. decisionid is sent as itemId, with
        // ruleIndex 0 and an empty ruleNo; the TreeMap sorts the keys so the string compares
        // stably.
        List<?> items = (List<?>) Services.calls("IDISchemaResultFileService", "batchAdjustItemResult").get(1)[3];
        assertEquals("{adjustReason=ok by hand, areaId=A1, itemId=D1, passStatus=pass, ruleIndex=0, ruleNo=}",
                new java.util.TreeMap<Object, Object>((Map<?, ?>) items.get(0)).toString());
    }
}
