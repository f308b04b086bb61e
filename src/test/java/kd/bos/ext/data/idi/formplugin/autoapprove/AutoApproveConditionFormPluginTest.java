/*
 * Drives the condition dialog idi_decision_condition through Host and checks tips, the confirm
 * detail, the closed flag and the return data. Each test opens it with the fixed condition text,
 * row index 2 and a comma-separated list of excluded values, edits model fields, then clicks btnok
 * or btncancel or closes it. Host.reset in setUp clears the host state, so pages and tips of one
 * test do not carry into the next.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import standin.Host;

/**
 * Condition dialog on idi_decision_condition.
 */
public class AutoApproveConditionFormPluginTest {

    /**
     * The dialog shows containsResult as ",a,b," in the values field, and a Yes on cancel must
     * hand back exactly this text.
     */
    private static final String COND = "{\"scene\":\"3\",\"type\":\"1\",\"containsResult\":[\"a\",\"b\"]}";

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * rowIndex goes in as text and comes back as an int; excluded lists values already used
     * elsewhere, and an empty string means none.
     */
    private static FormView open(String excluded) {
        Map<String, Object> params = new HashMap<>();
        params.put("conditionJson", COND);
        params.put("rowIndex", "2");
        params.put("excludedValues", excluded);
        return Host.open("idi_decision_condition", null, params, null);
    }

    /**
     * Sets a field on row 0 and presses OK, then returns the same view so a test can read tips or
     * press OK again after another edit.
     */
    private static FormView ok(FormView v, String field, Object value) {
        v.getModel().setValue(field, value, 0);
        Host.click(v, "btnok");
        return v;
    }

    @Test
    public void okReturnsRowIndexAndEditedCondition() {
        FormView v = open("x");
        assertEquals(",a,b,", v.getModel().getValue("values", 0));
        // Replacing b with c must come back as the array [a, c], so the comma-wrapped text is
        // split and its empty ends dropped.
        ok(v, "values", ",a,c,");
        assertTrue(v.isClosed());
        JSONObject back = (JSONObject) v.getReturnData();
        assertEquals(2, back.getIntValue("rowIndex"));
        JSONObject cond = JSONObject.parseObject(back.getString("conditionJson"));
        assertEquals("3", cond.getString("scene"));
        assertEquals("[\"a\",\"c\"]", cond.getString("containsResult"));
    }

    @Test
    public void okChecksValuesOverlapAndPluginClass() {
        assertEquals("请填写条件设置。", ok(open(""), "values", "").getTips().get(0));
        // Excluded "y,c" and values ",a,c," share only c, so the tip names c and the dialog stays
        // open.
        FormView overlap = ok(open("y,c"), "values", ",a,c,");
        assertEquals("智审场景间条件设置存在重叠：c，请检查。", overlap.getTips().get(0));
        assertFalse(overlap.isClosed());
        // Condition type 2 moves the required check from values to javaplugin, so the empty values
        // pass and the missing plugin class is reported.
        FormView plugin = ok(open(""), "conditiontype", "2");
        assertEquals("请填写插件类。", plugin.getTips().get(0));
        assertTrue(ok(plugin, "javaplugin", "my.Plugin").isClosed());
    }

    @Test
    public void cancelOrCloseWithChangesAsksAndYesReturnsOriginal() {
        FormView v = open("");
        v.getModel().setValue("conditiontype", "2");
        v.getModel().setValue("javaplugin", "my.Plugin");
        v.getModel().setValue("values", ",a,", 0);
        Host.click(v, "btncancel");
        assertEquals("变动字段：条件类型、插件类、条件设置", v.getConfirm().detail);
        Host.answerConfirm(v, MessageBoxResult.No);
        assertFalse(Host.close(v));
        assertTrue(v.getConfirm() != null);
        // Yes discards the edits and returns the original condition, not the edited one.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        assertEquals(COND, ((JSONObject) v.getReturnData()).getString("conditionJson"));
    }

    @Test
    public void reorderSceneEditOrNoConditionIsNoChange() {
        FormView v = open("");
        // A scene edit does not count as a change, and ",b,a,b," holds the same set as ",a,b,"
        // once order and duplicates are ignored, so cancel closes without asking and returns null.
        v.getModel().setValue("scene", "1");
        v.getModel().setValue("values", ",b,a,b,", 0);
        Host.click(v, "btncancel");
        assertTrue(v.isClosed());
        assertNull(v.getReturnData());
        FormView w = open("");
        // A plain close returns the original condition even with nothing changed, unlike cancel.
        assertTrue(Host.close(w));
        assertEquals(COND, ((JSONObject) w.getReturnData()).getString("conditionJson"));
        FormView none = Host.open("idi_decision_condition", null, null, null);
        assertTrue(Host.close(none));
    }
}
