/*
 * Tests the detail board idi_smartapprove_detail, which loads the stored insight result of a
 * workflow task and sends one payload to customcontrolap. setUp registers cas_paybill metadata,
 * saves one bill and saves the idi_schema S1 sourced from it. board() sets S1's conclusion, runs
 * the parallel service for task t1 and opens the board for a given task id. The board keeps only
 * failing rows and the cards that still hold rows, and it reports a status, a missing task, a
 * missing result or a failing service through notPassMsg.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.IdiService;
import standin.Metadata;
import standin.Services;

/**
 * Auto-approve detail board: SmartApproveDetailFormPlugin on idi_smartapprove_detail.
 */
public class SmartApproveDetailFormPluginTest {

    /**
     * A passing row: one mainDesc entry of type 2 with icon_agree; a type 1 entry beside it does
     * not stop the pass.
     */
    private static final String PASS = "{\"mainDesc\":[{\"type\":1},{\"type\":2,\"iconName\":\"icon_agree\"}]}";

    /**
     * Pk of the bill saved in setUp, which the service runs against.
     */
    private Object billId;

    @Before
    public void setUp() {
        Host.reset();
        Metadata.register("{\"id\":\"cas_paybill\",\"kind\":\"bill\",\"fields\":{}}");
        billId = SaveServiceHelper.save(new DynamicObject[] {
            BusinessDataServiceHelper.newDynamicObject("cas_paybill")})[0].getPkValue();
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        scheme.set("number", "S1");
        scheme.set("sourceentitynumber", "cas_paybill");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    /** Runs S1 with this conclusion for workflow task t1, then opens the board for {@code taskId}. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> board(String conclusion, String taskId) {
        IdiService.setConclusion("S1", conclusion);
        Map<String, Object> run = new HashMap<>();
        run.put("workFlowTaskId", "t1");
        // The result is stored under task t1, so opening the board with another id finds nothing.
        new IdiService.ParallelService().executeSchemaByBillId(billId, "cas_paybill", "p1", run);
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("nodeType", "AuditTask");
        FormView view = Host.open("idi_smartapprove_detail", null, params, null);
        CustomControl panel = (CustomControl) view.getControl("customcontrolap");
        // Exactly one payload is sent for each case these tests cover.
        assertEquals(1, panel.getPayloads().size());
        return (Map<String, Object>) panel.getData();
    }

    @Test
    public void boardShowsOnlyFailingRowsOfTheTask() {
        Map<String, Object> data = board("{\"status\":\"success\",\"cardModelList\":[{\"title\":\"c1\",\"entity\":["
                + PASS + ",{\"id\":\"r2\"}]},{\"title\":\"c2\",\"entity\":[" + PASS + "]}]}", "t1");
        List<Map<String, Object>> cards = (List<Map<String, Object>>) data.get("cardModelList");
        // Card c2 holds only a passing row and is dropped; c1 keeps just r2.
        assertEquals(1, cards.size());
        assertEquals("c1", cards.get(0).get("title"));
        assertEquals("[{\"id\":\"r2\"}]", com.alibaba.fastjson.JSON.toJSONString(cards.get(0).get("entity")));
        assertEquals(Boolean.TRUE, data.get("showNotPassTitle"));
        assertEquals("自动智审不通过检查项", data.get("notPassTitle"));
        // With status success there is no notPassMsg.
        assertTrue(data.get("version") instanceof Long);
        assertEquals(true, data.get("isPC"));
        assertFalse(data.containsKey("notPassMsg"));
    }

    @Test
    public void rowPassesOnlyWithAnAgreeIconOfType2() {
        // Each of these fails: type 1 with an agree name, type 2 with another icon, type 2 with no
        // icon, and a row with no mainDesc.
        String[] failing = {"{\"mainDesc\":[{\"type\":1,\"iconName\":\"agree\"}]}",
            "{\"mainDesc\":[{\"type\":2,\"iconName\":\"warn\"}]}", "{\"mainDesc\":[{\"type\":2}]}", "{}"};
        for (String row : failing) {
            Map<String, Object> data = board("{\"cardModelList\":[{\"entity\":[" + row + "," + PASS + "]}]}", "t1");
            List<Map<String, Object>> cards = (List<Map<String, Object>>) data.get("cardModelList");
            // The failing row comes back unchanged and the passing one is removed.
            assertEquals(com.alibaba.fastjson.JSON.parseObject(row),
                    ((List<?>) cards.get(0).get("entity")).get(0));
            assertEquals(1, ((List<?>) cards.get(0).get("entity")).size());
        }
    }

    @Test
    public void missingTaskStatusEmptyResultOrFailingServiceGiveTips() {
        // Each non-success status gives its own message.
        String[][] statuses = {{"nolicense", "请联系管理员配置智能数据洞察许可。"}, {"nostart", "启动条件不满足，请联系管理员。"},
            {"disable", "方案被禁用，请联系管理员。"}, {"exception", "方案执行异常，请联系管理员。"}};
        for (String[] status : statuses) {
            Map<String, Object> data = board("{\"status\":\"" + status[0] + "\",\"cardModelList\":[{\"entity\":["
                    + PASS + "]}]}", "t1");
            assertEquals(status[1], data.get("notPassMsg"));
            // Under these statuses a card holding only a passing row stays in the list, while with
            // success such a card is dropped.
            assertEquals(1, ((List<?>) data.get("cardModelList")).size());
        }
        // An empty task id is reported before any result lookup.
        assertEquals("未找到任务ID，无法展示智审详情。", board("{}", "").get("notPassMsg"));
        // Task t2 has no stored result, yet the not-pass title is still shown.
        Map<String, Object> data = board("{}", "t2");
        assertEquals("未查询到洞察检查项结果。", data.get("notPassMsg"));
        assertEquals(Boolean.TRUE, data.get("showNotPassTitle"));
        // Registering null for IDISchemaParallelService makes the result lookup fail, and the
        // board shows its service error message.
        Services.register("data", "idi", "IDISchemaParallelService", null);
        assertEquals("查询洞察检查项结果异常，无法展示智审详情。", board("{}", "t1").get("notPassMsg"));
    }
}
