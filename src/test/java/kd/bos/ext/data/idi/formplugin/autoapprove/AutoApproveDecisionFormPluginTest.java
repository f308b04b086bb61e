/*
 * Exercises the decision dialog idi_autoapprove_decision. It opens with a JSON array of options,
 * the current decisionValue and rowIndex 1, lists one entry row per option and preselects the row
 * whose value matches. On OK it returns the chosen option as JSON text with the row index.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;

/**
 * Decision dialog on idi_autoapprove_decision.
 */
public class AutoApproveDecisionFormPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static FormView open(String value) {
        Map<String, Object> params = new HashMap<>();
        // The third option has no decisionValue, so choosing it must be refused.
        params.put("decisionOptions", "[{\"decisionItem\":\"同意\",\"decisionValue\":\"Consent\"},"
                + "{\"decisionItem\":\"驳回\",\"decisionValue\":\"Reject\",\"auditType\":\"r\"},{\"decisionItem\":\"空\"}]");
        params.put("decisionValue", value);
        params.put("rowIndex", "1");
        return Host.open("idi_autoapprove_decision", null, params, null);
    }

    private static EntryGrid grid(FormView v) {
        return (EntryGrid) v.getControl("entryentity");
    }

    @Test
    public void listsOptionsSelectsCurrentAndReturnsChoice() {
        FormView v = open("Reject");
        // The auditType of the second option lands in the audittype cell of row 1, and the value
        // Reject preselects that row.
        assertEquals("r", v.getModel().getValue("audittype", 1));
        assertArrayEquals(new int[] {1}, grid(v).getSelectRows());
        grid(v).selectRows(0);
        Host.click(v, "btnok");
        assertTrue(v.isClosed());
        assertEquals("{\"decisionValue\":\"Consent\",\"decisionItem\":\"同意\",\"rowIndex\":1}", v.getReturnData());
    }

    @Test
    public void noSelectionOrEmptyValueTipsAndCancelReturnsNothing() {
        // "Other" matches no option, so nothing is preselected and the first OK tips; the second
        // OK, on the option with no value, tips again.
        FormView v = open("Other");
        Host.click(v, "btnok");
        grid(v).selectRows(2);
        Host.click(v, "btnok");
        assertEquals(2, v.getTips().size());
        assertEquals("请选择一个决策项。", v.getTips().get(1));
        assertFalse(v.isClosed());
        // Cancel closes with no return data.
        Host.click(v, "btncancel");
        assertTrue(v.isClosed());
        assertNull(v.getReturnData());
    }
}
