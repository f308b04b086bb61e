/*
 * Runs BillSaveOrSubmitControlOpAction as the op rule of a save or submit through OperationRunner,
 * over bills of three entities set up fresh before each test: one whose scheme concludes "force",
 * one whose scheme concludes "confirm", and one with no scheme. Each test checks one or more of
 * these: the batched call to IDISchemaService.batchBillControlBySerial, the messages and stop flag
 * of each bill, and that the cache entries keyed by trace id and bill position are gone
 * afterwards. Probe records the validator order around the action, and FailingIdi looks into the
 * cache during a call that then fails.
 */
package kd.bos.ext.data.idi.bizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.IdiService;
import standin.MemoryCache;
import standin.Metadata;
import standin.OperationRunner;
import standin.OperationRunner.Message;
import standin.Services;

/**
 * Save/submit control: BillSaveOrSubmitControlOpAction as the op rule of an operation.
 */
public class BillSaveOrSubmitControlOpActionTest {

    /**
     * The confirm answer in the interactionconfirmresult option counts only when it is keyed by
     * this class name.
     */
    private static final String SPONSOR = BillSaveOrSubmitControlOpAction.class.getName();
    /**
     * Written by the Probe added after the action, so it holds the validate errors as they stood
     * once the IDI check had run; static because Probe is a static class.
     */
    static List<ValidateResult> seen;
    /**
     * Static, so setUp clears it; FailingIdi appends one cache value per key it is given.
     */
    static List<String> cachedInCall = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears registered metadata, saved objects, conclusions and recorded service calls so
        // that no test sees another's state.
        Host.reset();
        cachedInCall.clear();
        entity("t_force", "{\"status\":\"succeed\",\"controlStatus\":\"force\",\"title\":\"T\",\"content\":[\"a\",\"b\"]}");
        entity("t_confirm", "{\"status\":\"failed\",\"controlStatus\":\"confirm\",\"title\":\"C\",\"content\":[\"x\",\"y\"]}");
        entity("t_none", null);
    }

    /**
     * Registers a bill entity with a text field memo and an entry entryentity; with a non-null
     * conclusion it also saves scheme S_<id> on that entity and sets the scheme's conclusion, so a
     * null conclusion leaves the entity with no matching scheme.
     */
    private static void entity(String id, String conclusion) {
        Metadata.register("{\"id\":\"" + id + "\",\"kind\":\"bill\",\"fields\":{\"memo\":{\"type\":\"text\"}},"
                + "\"entries\":{\"entryentity\":{\"qty\":{\"type\":\"integer\"}}}}");
        if (conclusion != null) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("idi_schema");
            scheme.set("number", "S_" + id);
            scheme.set("sourceentitynumber", id);
            SaveServiceHelper.save(new DynamicObject[] {scheme});
            IdiService.setConclusion("S_" + id, conclusion);
        }
    }

    private static DynamicObject bill(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Passing null options means no operation options are set; the bills are checked in the order
     * given here.
     */
    private static OperationRunner.Result run(Map<String, String> options, DynamicObject... bills) {
        return OperationRunner.run("save", "保存", new BillSaveOrSubmitControlOpAction(), options, bills);
    }

    /**
     * Rebuilds the cache key the action uses for the bill at a batch position, e.g. the second
     * bill gives idi_billcontrol_<traceId>_1; it depends on the same request trace id as the run.
     */
    private static String key(int index) {
        return "idi_billcontrol_" + RequestContext.get().getTraceId() + "_" + index;
    }

    private static void assertMessage(Message m, ErrorLevel level, String title, String text) {
        assertEquals(level, m.getLevel());
        assertEquals(title, m.getTitle());
        assertEquals(text, m.getMessage());
    }

    /**
     * The three keys come in bill order in one call, and the extra map carries only fromOperator.
     * Force gives an Error whose text is the title followed by lines indented four spaces; confirm
     * gives a Warning with the bare lines. Both bills stop, while the bill with no scheme gets no
     * message and goes on.
     */
    @Test
    public void saveChecksBillsInOneBatchMatchedByPosition() {
        OperationRunner.Result r = run(null, bill("t_force"), bill("t_confirm"), bill("t_none"));
        List<Object[]> calls = Services.calls("IDISchemaService", "batchBillControlBySerial");
        assertEquals(1, calls.size());
        assertEquals(Arrays.asList(key(0), key(1), key(2)), calls.get(0)[0]);
        assertEquals(Collections.singletonMap("fromOperator", "save"), calls.get(0)[1]);
        assertMessage(r.getMessages(0).get(0), ErrorLevel.Error, "T", "T:\r\n    a\r\n    b\r\n\r\n");
        assertMessage(r.getMessages(1).get(0), ErrorLevel.Warning, "C", "x\r\ny\r\n\r\n");
        assertTrue(r.isStopped(0) && r.isStopped(1));
        assertEquals(0, r.getMessages(2).size());
        assertFalse(r.isStopped(2));
        for (int i = 0; i < 3; i++) {
            assertNull(MemoryCache.get(key(i)));
        }
    }

    /** Registers its own result as an error first, or records the errors after the IDI check. */
    static class Probe extends AbstractValidator {
        /**
         * True adds this validator's own result to the error list; false copies the list into
         * seen.
         */
        private final boolean first;

        Probe(boolean first) {
            this.first = first;
        }

        @Override
        public void validate() {
            List<ValidateResult> errors = getValidateContext().getValidateResults().getValidateErrors();
            if (first) {
                errors.add(getValidateResult());
            } else {
                seen = new ArrayList<>(errors);
            }
        }
    }

    /**
     * Of the four answers (none, another sponsor's key, a blank value for this sponsor, and
     * "yes"), only the last lets the bills through. Then seen holds nothing but the earlier error.
     * Otherwise the action's result, with one message per bill, sits at index 0, ahead of the
     * error added before it.
     */
    @Test
    public void confirmStopsAndLeadsTheErrorsUntilTheSponsorGetsANonBlankAnswer() {
        for (String answer : new String[] {null, "{\"other\":\"yes\"}", "{\"" + SPONSOR + "\":\" \"}", "{\"" + SPONSOR + "\":\"yes\"}"}) {
            final Probe earlier = new Probe(true);
            // Wraps super.onAddValidators so that the validators run in this order: the earlier
            // Probe, the action's validator, then the recording Probe.
            OperationRunner.Result r = OperationRunner.run("submit", "提交", new BillSaveOrSubmitControlOpAction() {
                @Override
                public void onAddValidators(AddValidatorsEventArgs e) {
                    e.addValidator(earlier);
                    super.onAddValidators(e);
                    e.addValidator(new Probe(false));
                }
            }, Collections.singletonMap("interactionconfirmresult", answer), bill("t_confirm"), bill("t_confirm"));
            if (answer != null && answer.contains(SPONSOR + "\":\"yes")) {
                assertEquals(Collections.singletonList(earlier.getValidateResult()), seen);
                assertFalse(r.isStopped(0) || r.isStopped(1));
            } else {
                assertEquals(2, seen.size());
                assertTrue(seen.get(1) == earlier.getValidateResult());
                assertEquals(2, seen.get(0).getMessages().size());
                assertTrue(r.isStopped(0) && r.isStopped(1));
            }
        }
    }

    /**
     * The loop adds 200001 rows, one more than 200000; the whole batch is skipped, the small first
     * bill included, so the service is not called and nobody gets a message.
     */
    @Test
    public void anEntryOverTwoHundredThousandRowsSkipsTheWholeCheck() {
        DynamicObject big = bill("t_force");
        for (int i = 0; i <= 200000; i++) {
            big.getDynamicObjectCollection("entryentity").addNew();
        }
        OperationRunner.Result r = run(null, bill("t_force"), big);
        assertEquals(0, Services.calls("IDISchemaService", "batchBillControlBySerial").size());
        assertEquals(0, r.getMessages(0).size() + r.getMessages(1).size());
        assertFalse(r.isStopped(0) || r.isStopped(1));
    }

    /**
     * The memo holds 20 × 1024 × 1024 = 20,971,520 characters. Only key(1) is listed in
     * needDecompressCacheKey. The answer still maps to the second bill, and its cache entry is
     * removed afterwards.
     */
    @Test
    public void aBillOverTwentyMegabytesIsGzippedAndNamedForDecompression() {
        DynamicObject big = bill("t_force");
        char[] text = new char[20 * 1024 * 1024];
        Arrays.fill(text, 'a');
        big.set("memo", new String(text));
        OperationRunner.Result r = run(null, bill("t_force"), big);
        Map<?, ?> ext = (Map<?, ?>) Services.calls("IDISchemaService", "batchBillControlBySerial").get(0)[1];
        assertEquals(Collections.singleton(key(1)), ext.get("needDecompressCacheKey"));
        assertEquals("T", r.getMessages(1).get(0).getTitle());
        assertTrue(r.isStopped(0) && r.isStopped(1));
        assertNull(MemoryCache.get(key(1)));
    }

    /** An IDI service that reads the cache during the call, then fails. */
    public static class FailingIdi {
        /**
         * Keeps what the cache holds for every key at call time, then throws, so the test can see
         * the entries existed while the service ran.
         */
        public List<String> batchBillControlBySerial(List<String> keys, Map<String, Object> ext) {
            for (String key : keys) {
                cachedInCall.add(MemoryCache.get(key));
            }
            throw new IllegalStateException("down");
        }
    }

    /**
     * The service's own exception reaches the caller unchanged, and the entry it read is removed.
     * Next, a memo holding a plain Object makes caching of the second bill fail with
     * KDBizException. The entry of the first bill is removed too, and the service is not called,
     * so cachedInCall stays at one value.
     */
    @Test
    public void cacheEntriesAreRemovedWhenTheServiceOrTheCachingFails() {
        Services.register("data", "idi", "IDISchemaService", new FailingIdi());
        try {
            run(null, bill("t_force"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("down", e.getMessage());
        }
        assertTrue(cachedInCall.get(0).length() > 0);
        assertNull(MemoryCache.get(key(0)));
        DynamicObject broken = bill("t_force");
        broken.set("memo", new Object());
        try {
            run(null, bill("t_force"), broken);
            fail();
        } catch (KDBizException e) {
            assertNull(MemoryCache.get(key(0)));
        }
        assertEquals(1, cachedInCall.size());
    }
}
