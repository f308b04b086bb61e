/*
 * Covers the scene setting page idi_autoapprove_scene, which edits three entry rows and opens the
 * condition and decision dialogs as child pages whose OK writes back into the clicked row. OK
 * validates the approver display, each enabled row and overlap between rows. It then saves an
 * idi_autoapprove_config record and returns its id as saveValue, with a show text built from the
 * enabled rows. Cancel returns the original values and asks first when something changed;
 * reopening with a saved id, from the workflow extension value or the sscTaskBill config, loads
 * the rows back.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataModel;
import standin.Host;

/**
 * Scene setting on idi_autoapprove_scene, with its condition and decision dialogs as child pages.
 */
public class AutoApproveSceneSettingFormPluginTest {

    /**
     * The show text when all three rows are enabled: the row names joined by a full-width
     * semicolon.
     */
    private static final String SHOW = "自动驳回；人工审核；自动通过";

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Takes custom params as alternating key and value pairs; an odd count throws on the missing
     * value.
     */
    private static FormView open(String... params) {
        Map<String, Object> custom = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            custom.put(params[i], params[i + 1]);
        }
        return Host.open("idi_autoapprove_scene", null, custom, null);
    }

    /**
     * Makes the row current before the click, since the dialog acts on the current entry row; the
     * child page is the last shown form, looked up by its page id.
     */
    private static FormView clickRow(FormView v, String key, int row) {
        ((DataModel) v.getModel()).setEntryCurrentRowIndex("entryentity", row);
        Host.click(v, key);
        List<FormShowParameter> shown = v.getShownForms();
        return Host.page(shown.get(shown.size() - 1).getPageId());
    }

    /**
     * Each call opens a fresh default page, breaks one cell and returns the first tip of the
     * refused OK, so cases do not affect each other.
     */
    private static String tipOnOk(String field, Object value, int row) {
        FormView v = open();
        v.getModel().setValue(field, value, row);
        Host.click(v, "btnok");
        assertFalse(v.isClosed());
        return v.getTips().get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returned(FormView v) {
        return (Map<String, Object>) v.getReturnData();
    }

    @Test
    public void dialogsFillRowsOkSavesConfigAndReopenReadsIt() {
        FormView v = open("itemId", "n1", "modelJson", "{\"childShapes\":[{\"properties\":{\"itemId\":\"n1\","
                + "\"decisionOptions\":[{\"name\":\"同意\",\"number\":\"Consent\"},{\"name\":\"驳回\",\"number\":\"Reject\"}]}}]}");
        // Row 2 is the third row; its dialog receives, as excludedValues, the results the other
        // rows already claim, so it can refuse overlaps.
        FormView cond = clickRow(v, "condition", 2);
        assertEquals("hasstrictnopass,preauditretrylimited,hastipsnopass,hasnocontrolnopass,hasexception,failed,nolicense",
                cond.getFormShowParameter().getCustomParam("excludedValues"));
        cond.getModel().setValue("values", ",nostart,", 0);
        Host.click(cond, "btnok");
        // The dialog's OK writes the edited condition into condition_json of row 2 and keeps scene
        // 3.
        assertEquals("{\"type\":\"1\",\"containsResult\":[\"nostart\"],\"scene\":\"3\"}", v.getModel().getValue("condition_json", 2));
        // Entry row 1 of the decision dialog is the second option from modelJson, so row 2 takes
        // its name and, as the reopen check shows, the value Reject.
        FormView dec = clickRow(v, "decisionitem", 2);
        ((EntryGrid) dec.getControl("entryentity")).selectRows(1);
        Host.click(dec, "btnok");
        assertEquals("驳回", v.getModel().getValue("decisionitem", 2));
        Host.click(v, "btnok");
        assertTrue(v.isClosed());
        String id = (String) returned(v).get("saveValue");
        assertEquals(SHOW, returned(v).get("showValue"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "idi_autoapprove_config");
        assertEquals("n1", saved.getString("nodeinfo"));
        // A workflow node opened with itemId is stored as nodetype 1; the sscTaskBill test expects
        // 2.
        assertEquals("1", saved.getString("nodetype"));

        // The id is read from the nested path extAttrValue.scenesetting.saveValue.
        FormView again = open("autosmartapprovesettingValue",
                "{\"extAttrValue\":{\"scenesetting\":{\"saveValue\":\"" + id + "\"}}}");
        assertEquals("Reject", again.getModel().getValue("decisionvalue", 2));
        assertEquals(v.getModel().getValue("condition_json", 2), again.getModel().getValue("condition_json", 2));
        assertEquals("自动审批通过", again.getModel().getValue("opinion", 2).toString());
        // Closing without changes returns the same id.
        assertTrue(Host.close(again));
        assertEquals(id, returned(again).get("saveValue"));
    }

    @Test
    public void defaultsAndShowValueOfEnabledRows() {
        FormView v = open();
        assertEquals("自动智审", v.getModel().getValue("approveusershow"));
        assertEquals("Consent", v.getModel().getValue("decisionvalue", 2));
        // Row 2 keeps its opinion cell disabled, and clicking its decision cell opens no dialog.
        assertEquals(Boolean.FALSE, v.getEnable("opinion", 1));
        ((DataModel) v.getModel()).setEntryCurrentRowIndex("entryentity", 1);
        Host.click(v, "decisionitem");
        assertTrue(v.getShownForms().isEmpty());
        // Disabling row 2 drops its name from the show text.
        v.getModel().setValue("enable", false, 1);
        Host.click(v, "btnok");
        assertEquals("自动驳回；自动通过", returned(v).get("showValue"));
    }

    @Test
    public void okValidatesApproverEnabledRowsCellsAndOverlap() {
        assertEquals("请填写审批人显示。", tipOnOk("approveusershow", "", 0));
        // Tips give the row number counted from 1 and the row's title.
        assertEquals("第1行“自动驳回条件”的条件设置不能为空。", tipOnOk("condition", "", 0));
        assertEquals("第3行“自动通过条件”的决策项不能为空。", tipOnOk("decisionitem", "", 2));
        assertEquals("第1行“自动驳回条件”的智审意见不能为空。", tipOnOk("opinion", "", 0));
        assertEquals("智审场景间条件设置存在重叠，请检查。",
                tipOnOk("condition_json", "{\"type\":\"1\",\"containsResult\":[\"other\"]}", 0));
        FormView v = open();
        // With all three rows disabled, OK refuses instead of saving.
        for (int i = 0; i < 3; i++) {
            v.getModel().setValue("enable", false, i);
        }
        Host.click(v, "btnok");
        assertEquals("至少需要启用一行配置。", v.getTips().get(0));
    }

    @Test
    public void cancelReturnsOriginalAskingFirstWhenChanged() {
        FormView plain = open();
        // Cancel with nothing changed closes at once and returns the original show text.
        Host.click(plain, "btncancel");
        assertTrue(plain.isClosed());
        assertEquals(SHOW, returned(plain).get("showValue"));
        FormView v = open();
        v.getModel().setValue("isparticipant", true);
        v.getModel().setValue("opinion", "x", 2);
        // Clearing the condition text also clears condition_json, and the two are listed as a
        // single change.
        v.getModel().setValue("condition", "", 0);
        assertEquals("", v.getModel().getValue("condition_json", 0));
        Host.click(v, "btncancel");
        // The confirm lists the entry changes by row first, then the header participant flag.
        assertEquals("变动字段：审批决策第1行条件设值、审批决策第3行审批意见、审批人为当前节点参与人", v.getConfirm().detail);
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        // Yes returns the values from opening: an empty saveValue, since no config existed yet,
        // and the full show text.
        assertEquals("", returned(v).get("saveValue"));
        assertEquals(SHOW, returned(v).get("showValue"));
    }

    @Test
    public void sscTaskBillHidesParticipantAndUsesItsOptions() {
        // An sscTaskBill page takes its options from decisionOptions, and an empty configId means
        // a new config.
        FormView v = open("source", "sscTaskBill", "sscTaskBillConfig", "{\"configId\":\"\"}",
                "decisionOptions", "[{\"decisionItem\":\"同意\",\"decisionValue\":\"Consent\"}]");
        // The participant field set is hidden for this source.
        assertEquals(Boolean.FALSE, v.getVisible("fs_participant"));
        FormView dec = clickRow(v, "decisionitem", 0);
        // The decision dialog lists exactly the one option passed in.
        assertEquals(1, dec.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size());
        Host.click(v, "btnok");
        String id = (String) returned(v).get("saveValue");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(id, "idi_autoapprove_config").getString("nodetype"));
        // Reopening reads the id from configId, and a plain close returns it.
        FormView again = open("source", "sscTaskBill", "sscTaskBillConfig", "{\"configId\":\"" + id + "\"}");
        assertTrue(Host.close(again));
        assertEquals(id, returned(again).get("saveValue"));
    }
}
