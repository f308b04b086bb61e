/*
 * Tests SubmitControlFormPlugin on wf_approve. submit opens the page for a cas_paybill business
 * key, fires the approval new-data event carrying an AuditTask of the given type and scheme
 * numbers, then fires the before-submit event and returns its args. The plugin caches the joined
 * numbers, asks IDISchemaService.billControl for a conclusion, and then cancels with an error,
 * adds confirm tips to the submit params, or leaves the submit alone. setUp saves one bill and two
 * schemes, of which only S2 is sourced from cas_paybill.
 */
package kd.bos.ext.data.idi.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import standin.Host;
import standin.IdiService;
import standin.Metadata;
import standin.Services;

/**
 * Approval submit control: SubmitControlFormPlugin on an approval page.
 */
public class SubmitControlFormPluginTest {

    private FormView page;
    private String billId;

    @Before
    public void setUp() {
        Host.reset();
        Metadata.register("{\"id\":\"cas_paybill\",\"kind\":\"bill\",\"fields\":{\"billno\":{\"type\":\"text\"}}}");
        Metadata.register("{\"id\":\"wf_approve\",\"kind\":\"form\",\"plugins\":"
                + "[\"kd.bos.ext.data.idi.formplugin.SubmitControlFormPlugin\"]}");
        billId = String.valueOf(save("cas_paybill", "billno", "B1"));
        save("idi_schema", "number", "S1", "sourceentitynumber", "other_bill");
        save("idi_schema", "number", "S2", "sourceentitynumber", "cas_paybill");
    }

    private static Object save(String entity, String... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set(fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {row})[0].getPkValue();
    }

    private static void conclude(String status, String control, String title, String... lines) {
        // Sets S2's conclusion, with the given lines turned into a JSON array by fastjson as its
        // content.
        IdiService.setConclusion("S2", "{\"status\":\"" + status + "\",\"controlStatus\":\"" + control
                + "\",\"title\":\"" + title + "\",\"content\":" + com.alibaba.fastjson.JSON.toJSONString(lines) + "}");
    }

    /** Opens the approval page of node type {@code type} with these schemes, then submits. */
    private BeforeSubmitCustomEventArgs submit(String bill, Map<String, Object> params, String type, String... schemes) {
        Map<String, String> cache = new HashMap<>();
        cache.put("businesskey", bill);
        cache.put("entitynumber", "cas_paybill");
        page = Host.open("wf_approve", cache, null, null);
        AuditTask task = new AuditTask();
        task.setType(type);
        List<AdvAppScheme> list = new ArrayList<>();
        for (String number : schemes) {
            AdvAppScheme scheme = new AdvAppScheme();
            scheme.setSchemeNumber(number);
            list.add(scheme);
        }
        task.setAdvAppSchemeModel(new AdvAppSchemeModel());
        task.getAdvAppSchemeModel().setAdvAppSchemes(list);
        Host.customEvent(page, new AfterCreatNewDataForApprovalCustomEvent(page, task));
        // The second argument is the page cache key used for the submit.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(page, "pagecacheKeyForSubmit");
        args.setSubmitParams(params);
        Host.customEvent(page, args);
        return args;
    }

    @Test
    public void forceConclusionCancelsSubmitWithError() {
        // Force with lines a and b cancels the submit without confirm tips and adds one error:
        // title, colon, CRLF, then each line indented four spaces and ended by CRLF.
        conclude("succeed", "force", "T", "a", "b");
        BeforeSubmitCustomEventArgs args = submit(billId, null, "AuditTask", "S1", "S2");
        assertEquals("S1,S2", page.getPageCache().get("idiSchemaNumber"));
        assertTrue(args.isCancel());
        assertFalse(args.isShowConfirmTips());
        assertEquals(Collections.singletonList("T:\r\n    a\r\n    b\r\n"), page.getErrors());
    }

    @Test
    public void confirmHandsTipsOnInSubmitParams() {
        conclude("succeed", "confirm", "T", "a", "b");
        BeforeSubmitCustomEventArgs args = submit(billId, null, "AuditTask", "S2");
        assertFalse(args.isCancel());
        assertTrue(args.isShowConfirmTips());
        // Confirm joins the lines with CRLF after each and adds one extra CRLF; null params get a
        // new map, and a given map is reused as the same instance.
        assertEquals("a\r\nb\r\n\r\n", args.getSubmitParams().get("confirmTips"));
        Map<String, Object> given = new HashMap<>();
        given.put("k", "v");
        args = submit(billId, given, "AuditTask", "S2");
        assertSame(given, args.getSubmitParams());
        assertEquals("a\r\nb\r\n\r\n", given.get("confirmTips"));
        assertTrue(page.getErrors().isEmpty());
    }

    @Test
    public void schemeNumbersSplitOnlyAtInnerCommas() {
        conclude("succeed", "force", "T", "a");
        // An empty middle number stays in the cache as S1,,S2, and billControl receives a
        // three-element list.
        submit(billId, null, "AuditTask", "S1", "", "S2");
        assertEquals("S1,,S2", page.getPageCache().get("idiSchemaNumber"));
        assertEquals(1, page.getErrors().size());
        submit(billId, null, "AuditTask", "", "S2");
        List<Object[]> calls = Services.calls("IDISchemaService", "billControl");
        assertEquals(Arrays.asList("S1", "", "S2"), calls.get(0)[2]);
        // With a leading empty number the service gets the single element ,S2, and no error
        // follows.
        assertEquals(Collections.singletonList(",S2"), calls.get(1)[2]);
        assertTrue(page.getErrors().isEmpty());
    }

    @Test
    public void noConclusionMissingDataOrFailingServiceLetsSubmitGo() {
        // Each of these lets submit go: a failed status, controlStatus none, an empty title, or no
        // content lines.
        String[][] conclusions = {{"failed", "force", "T"}, {"succeed", "none", "T"}, {"succeed", "force", ""},
            {"succeed", "force", "T", "none"}};
        for (String[] c : conclusions) {
            conclude(c[0], c[1], c[2], c.length > 3 ? new String[0] : new String[] {"a"});
            assertGoes(submit(billId, null, "AuditTask", "S2"));
        }
        conclude("succeed", "force", "T", "a");
        // These also go through: an unknown bill 99, only the S1 scheme sourced from another
        // entity, a UserTask node, and an empty business key.
        assertGoes(submit("99", null, "AuditTask", "S2"));
        assertGoes(submit(billId, null, "AuditTask", "S1"));
        assertGoes(submit(billId, null, "UserTask", "S2"));
        assertNull(page.getPageCache().get("idiSchemaNumber"));
        assertGoes(submit("", null, "AuditTask", "S2"));
        // Six calls: four from the loop, one for bill 99 and one for S1, so the UserTask and
        // empty-key submits never reach billControl.
        assertEquals(6, Services.calls("IDISchemaService", "billControl").size());
        // Registering null as the service still lets submit go.
        Services.register("data", "idi", "IDISchemaService", null);
        assertGoes(submit(billId, null, "AuditTask", "S2"));
    }

    /**
     * Going through means no cancel, no confirm tips, submit params left null, and no errors on
     * the page.
     */
    private void assertGoes(BeforeSubmitCustomEventArgs args) {
        assertFalse(args.isCancel());
        assertFalse(args.isShowConfirmTips());
        assertNull(args.getSubmitParams());
        assertTrue(page.getErrors().isEmpty());
    }
}
