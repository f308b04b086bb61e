/*
 * Tests that SmartMobilePanelPlugin, opened on t_bill_mob through Host.open, draws a single
 * overview item in dynamicpanel. The page cache names the entity, the business key and the scheme
 * numbers, and the overview's shape follows the conclusion that IdiService returns for scheme S1.
 * setUp registers bill and form metadata, saves one t_bill row and one idi_schema row, and drops
 * the parameter tables, so each test starts with no workflow parameter until signParam recreates
 * them. The FormView records every form the plugin opens, so tests can check form ids, show types
 * and custom parameters.
 */
package kd.bos.ext.data.idi.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.IdiService;
import standin.Metadata;
import standin.Services;

/**
 * Mobile overview: SmartMobilePanelPlugin on a mobile bill page.
 */
public class SmartMobilePanelPluginTest {

    /**
     * Primary key of the bill saved in setUp; open puts it in the page cache as businesskey, and
     * the status test overwrites it with 1 to reach the failure path.
     */
    private long billId;

    @Before
    public void setUp() throws SQLException {
        Host.reset();
        // Dropping both tables here means a test that never calls signParam opens the page with no
        // parameter rows at all.
        sql(null, "drop table if exists t_bas_sysparameter", "drop table if exists t_bas_sysparaconsole");
        Metadata.register("{\"id\":\"t_bill\",\"kind\":\"bill\",\"fields\":{\"billno\":{\"type\":\"text\"}}}");
        // dynamicpanel receives the overview metadata, and idisign is the target container for the
        // in-container sign form.
        Metadata.register("{\"id\":\"t_bill_mob\",\"kind\":\"form\",\"plugins\":[\"" + SmartMobilePanelPlugin.class.getName()
                + "\"],\"controls\":[{\"key\":\"dynamicpanel\",\"type\":\"container\"},{\"key\":\"idisign\",\"type\":\"container\"}]}");
        // The cast relies on the saved row's primary key being a Long.
        billId = (Long) SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("t_bill")})[0].getPkValue();
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        scheme.set("number", "S1");
        scheme.set("sourceentitynumber", "t_bill");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    /** Runs statements on the tenant database; a parameter takes {@code fdata}. */
    private static void sql(String fdata, String... statements) throws SQLException {
        Properties db = AccountUtils.getTenantDBInfo(null);
        try (Connection c = DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"))) {
            for (String s : statements) {
                try (PreparedStatement p = c.prepareStatement(s)) {
                    // Any statement containing a question mark gets fdata bound as its first
                    // parameter, while plain DDL runs as written, so passing null is harmless when
                    // nothing is bound.
                    if (s.contains("?")) {
                        p.setString(1, fdata);
                    }
                    p.execute();
                }
            }
        }
    }

    /** Creates the parameter tables with the workflow parameter's data. */
    private static void signParam(String fdata) throws SQLException {
        // Console row 2 ties the form id wf_sys_paramconfig to parameter row 2, which holds the
        // given fdata; row 1 belongs to another form, so the lookup must pick the matching id.
        sql(fdata, "drop table if exists t_bas_sysparameter", "drop table if exists t_bas_sysparaconsole",
                "create table t_bas_sysparaconsole(fid bigint, fformid varchar(50))",
                "create table t_bas_sysparameter(fparamid bigint, fdata varchar(200))",
                "insert into t_bas_sysparaconsole values (1, 'bos_other'), (2, 'wf_sys_paramconfig')",
                "insert into t_bas_sysparameter values (2, ?)");
    }

    private FormView open(String conclusion, String schemes) {
        // Sets the conclusion IdiService returns for S1, so each call to open can try a different
        // status.
        IdiService.setConclusion("S1", conclusion);
        Map<String, String> cache = new HashMap<>();
        cache.put("entitynumber", "t_bill");
        cache.put("businesskey", String.valueOf(billId));
        // schemes is passed through as given; null leaves schemenumber null in the cache.
        cache.put("schemenumber", schemes);
        return Host.open("t_bill_mob", cache, null, null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> control) {
        return (List<Map<String, Object>>) control.get("items");
    }

    /** The overview panel shown in dynamicpanel. */
    private static Map<String, Object> overview(FormView view) {
        // getControlMetadata gives the map the plugin sent for a control, or null when nothing was
        // sent, which the status test checks for a null scheme list.
        Map<String, Object> panel = view.getControlMetadata("dynamicpanel");
        assertEquals("dynamicpanel", panel.get("key"));
        assertEquals(1, items(panel).size());
        return items(panel).get(0);
    }

    private static List<Object> keys(Map<String, Object> panel) {
        List<Object> keys = new ArrayList<>();
        for (Map<String, Object> item : items(panel)) {
            keys.add(item.get("key"));
        }
        return keys;
    }

    private void assertShown(FormShowParameter p, String formId, ShowType type) {
        assertEquals(formId, p.getFormId());
        assertEquals(type, p.getOpenStyle().getShowType());
        assertEquals(String.valueOf(billId), p.getCustomParam("billid"));
        assertEquals("t_bill", p.getCustomParam("entitynumber"));
        assertEquals("S1", p.getCustomParam("schemenumber"));
    }

    @Test
    public void newMobilePageShowsOverviewOpensSignAndTapOpensDetail() throws SQLException {
        // With mob_autocheck true the plugin opens the sign form as well as drawing the overview.
        signParam("{\"mob_autocheck\":true}");
        FormView view = open("{\"status\":\"succeed\",\"content\":\"ok\",\"scoreText\":\"90\",\"scoreColor\":\"#f00\"}", "S1");
        Map<String, Object> overview = overview(view);
        assertEquals("overview", overview.get("key"));
        assertEquals(true, overview.get("clickable"));
        Map<String, Object> left = items(overview).get(0);
        // A succeed status gives the left column three children; the second carries the score text
        // and its color, and the third carries the content.
        assertEquals("[rabotk, scoretext, overviewtext]", keys(left).toString());
        assertEquals("90", items(left).get(1).get("name"));
        assertEquals("#f00", items(left).get(1).get("foreColor"));
        assertEquals("ok", items(left).get(2).get("name"));
        assertEquals("[goresult]", keys(items(overview).get(1)).toString());
        assertTrue(String.valueOf(overview.get("customStyles")).length() > 0);
        // Only the sign form opens on load; the detail form becomes the second shown form after
        // the overview is clicked.
        assertEquals(1, view.getShownForms().size());
        assertShown(view.getShownForms().get(0), "idi_mobilesign", ShowType.InContainer);
        assertEquals("idisign", view.getShownForms().get(0).getOpenStyle().getTargetKey());
        Host.click(view, "overview");
        assertShown(view.getShownForms().get(1), "idi_datainsight_mobile", ShowType.Floating);
    }

    /** An IDI service that fails. */
    public static class FailingIdi {
        public String getSchemaSummary(DynamicObject bill, List<String> numbers) {
            throw new IllegalStateException("down");
        }
    }

    @Test
    public void overviewFollowsTheResultStatusAndErrors() {
        // A failed status still gives a clickable overview, even when the scheme list X,,S1 has an
        // empty entry between commas.
        assertEquals(true, overview(open("{\"status\":\"failed\",\"content\":\"f\"}", "X,,S1")).get("clickable"));
        Map<String, Object> other = overview(open("{\"status\":\"nomatch\",\"content\":\"n\"}", "S1"));
        assertEquals(false, other.get("clickable"));
        // nomatch drops the score text and leaves the right column empty, and the overview cannot
        // be clicked.
        assertEquals("[rabotk, overviewtext]", keys(items(other).get(0)).toString());
        assertEquals(0, items(items(other).get(1)).size());
        Services.register("data", "idi", "IDISchemaService", new FailingIdi());
        Map<String, Object> error = overview(open("{}", "S1"));
        assertEquals(false, error.get("clickable"));
        // With the failing service, the left column's second item holds the plugin's fixed error
        // text instead of a score.
        assertEquals("执行异常，请联系管理员", items(items(error).get(0)).get(1).get("name"));
        // With no scheme numbers in the cache the plugin sends nothing for dynamicpanel.
        assertNull(open("{}", null).getControlMetadata("dynamicpanel"));
        billId = 1;
        try {
            // With billId set to 1, opening the page is expected to throw a NullPointerException
            // carrying the bill-not-found message.
            open("{}", "S1");
            fail();
        } catch (NullPointerException e) {
            assertEquals("单据不存在", e.getMessage());
        }
    }

    @Test
    public void signFormOpensOnlyWhenMobAutocheckIsTrue() throws SQLException {
        // The five cases are true, false, a missing key, text that is not JSON, and no parameter
        // table at all (null); only the first opens the sign form.
        String[] data = {"{\"mob_autocheck\":true}", "{\"mob_autocheck\":false}", "{}", "not json", null};
        for (String fdata : data) {
            if (fdata != null) {
                signParam(fdata);
            } else {
                // In the null case only t_bas_sysparameter is dropped, and the console table from
                // the previous round stays.
                sql(null, "drop table t_bas_sysparameter");
            }
            FormView view = open("{\"status\":\"succeed\",\"content\":\"ok\"}", "S1");
            // The reference comparison works because fdata is taken from the same array.
            assertEquals(fdata == data[0] ? 1 : 0, view.getShownForms().size());
        }
    }
}
