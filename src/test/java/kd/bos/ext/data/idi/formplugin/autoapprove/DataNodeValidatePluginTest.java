/*
 * Calls DataNodeValidatePlugin.validatePlugin directly with the map the workflow designer passes
 * (flowElements, processNumber and entityNumber) and reads back its WFValidationError list. Each
 * IDIAutoSmartApprove node is checked for its bill entity, decision options, advanced approval
 * scheme and the autosmartapprovesetting extension group. When that group points to an
 * idi_autoapprove_config, the decision values enabled there are checked against the node's
 * options. The node helper builds a node that passes all these checks, so each test breaks one
 * part and compares the error texts in order.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;
import standin.Host;

/**
 * Node validation: DataNodeValidatePlugin as the workflow designer calls it.
 */
public class DataNodeValidatePluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Reduces the errors to their info texts so whole lists can be compared in order.
     */
    private static List<String> infos(List<WFValidationError> errors) {
        List<String> infos = new ArrayList<>();
        for (WFValidationError error : errors) {
            infos.add(error.getInfo());
        }
        return infos;
    }

    private static List<WFValidationError> validate(String entityNumber, FlowElement... nodes) {
        Map<String, Object> param = new HashMap<>();
        List<FlowElement> elements = new ArrayList<>();
        Collections.addAll(elements, nodes);
        param.put("flowElements", elements);
        // The error title comes from processNumber, as the first test checks.
        param.put("processNumber", "proc_1");
        param.put("entityNumber", entityNumber);
        return new DataNodeValidatePlugin().validatePlugin(param);
    }

    @Test
    public void emptyNodeReportsEntityDecisionSchemeAndGroupErrors() {
        AuditTask node = new AuditTask();
        node.setType("IDIAutoSmartApprove");
        node.setName("n1");
        // A bare node gives exactly four errors, in the order entity, options, scheme switch and
        // group; the missing scheme list is not reported on top of the switch.
        List<WFValidationError> errors = validate("cas_paybill", node);
        assertEquals(4, errors.size());
        assertEquals("proc_1", errors.get(0).getTitle());
        assertEquals("error", errors.get(0).getInfoType());
        assertEquals(Arrays.asList("单据为空", "审批决策项为空", "未开启洞察审批开关", "未开启自动智审配置"),
                infos(errors));
    }

    /** A complete node: options "number,name,scene" (each with a reject node), a scheme, the group on. */
    private static AuditTask node(String entity, String... options) {
        AuditTask node = new AuditTask();
        node.setType("IDIAutoSmartApprove");
        node.setEntityNumber(entity);
        List<DecisionOption> list = new ArrayList<>();
        for (String option : options) {
            // Limit -1 keeps trailing empty fields, so "Consent,c," gives an empty scene instead
            // of a two-element array and an index error.
            String[] p = option.split(",", -1);
            DecisionOption decision = new DecisionOption();
            decision.setNumber(p[0]);
            decision.setName(p[1]);
            decision.setDecisionScene(p[2]);
            // One reject node per option, so options with reject scenes pass.
            decision.setRejectOptions(Collections.singletonList(new SelectNodesModel()));
            list.add(decision);
        }
        node.setDecisionOptions(list);
        node.setAdvAppSchemeModel(new AdvAppSchemeModel());
        // The switch is on and one scheme is set, so both scheme checks pass.
        node.getAdvAppSchemeModel().setAdvAppSchemeWhenMatch(true);
        node.getAdvAppSchemeModel().setAdvAppSchemes(Collections.singletonList(new AdvAppScheme()));
        ExtendAttributeGroup group = new ExtendAttributeGroup();
        group.setGroupEnable(true);
        // The key under which the validator finds the auto-approve setting.
        node.getExtAttrGroup().put("autosmartapprovesetting", group);
        return node;
    }

    /**
     * Triples of number, name and scene for the helper.
     */
    private static final String CONSENT = "Consent,c,consent";
    private static final String REJECT = "Reject,r,rejectToSubmitNode";

    @Test
    public void completeNodePassesAndEntityMustMatchProcess() {
        FlowElement other = new FlowElement();
        other.setType("UserTask");
        // The UserTask element adds no error, and a flow with no elements gives none.
        assertEquals(0, validate("cas_paybill", node("cas_paybill", CONSENT, REJECT), other).size());
        assertEquals(0, validate("cas_paybill").size());
        // An empty process entity skips the entity match.
        assertEquals(0, validate("", node("ar_bill", CONSENT, REJECT)).size());
        // A node entity that differs from the process entity is the only error here.
        List<WFValidationError> errors = validate("cas_paybill", node("ar_bill", CONSENT, REJECT));
        assertEquals(Collections.singletonList("单据与流程单据不一致"), infos(errors));
        assertEquals("基本信息", errors.get(0).getObjType());
        // objName carries the node name, which is null because the helper sets none.
        assertEquals("洞察节点（null）", errors.get(0).getObjName());
    }

    /** Each faulty option is reported, and later options still count as defined. */
    @Test
    public void everyFaultyDecisionOptionIsReported() {
        // Both options with reject scenes lose their reject nodes, and each one is reported.
        AuditTask noRejectNodes = node("e", "Reject,r,rejectToAllAuditNode", "Back,b,rejectToSubmitNode", CONSENT);
        noRejectNodes.getDecisionOptions().get(0).setRejectOptions(null);
        noRejectNodes.getDecisionOptions().get(1).setRejectOptions(null);
        // Errors follow option order: a missing number, a name of one space treated as empty, a
        // missing scene, then the second node's two reject errors.
        assertEquals(Arrays.asList("审批决策项「决策项编码」为空", "审批决策项「决策项名称」为空", "审批决策项「决策场景」为空",
                "审批决策项驳回时可选节点为空", "审批决策项驳回时可选节点为空"),
                infos(validate("e", node("e", ",x,consent", "Reject, ,consent", "Consent,c,", REJECT), noRejectNodes)));
    }

    @Test
    public void schemeSwitchAndListAreChecked() {
        AuditTask off = node("e", CONSENT, REJECT);
        off.getAdvAppSchemeModel().setAdvAppSchemeWhenMatch(false);
        AuditTask empty = node("e", CONSENT, REJECT);
        empty.getAdvAppSchemeModel().setAdvAppSchemes(new ArrayList<AdvAppScheme>());
        // Errors of separate nodes are appended in node order.
        assertEquals(Arrays.asList("未开启洞察审批开关", "未配置洞察方案"), infos(validate("e", off, empty)));
    }

    @Test
    public void savedConfigChecksItsEnabledDecisionsElseDefaults() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("idi_autoapprove_config");
        // An unparsable tag adds no decision value and no error.
        config.set("reject_config_tag", "{bad");
        config.set("topeople_config_tag", "{\"enable\":true,\"decisionValue\":\"ToPeople\"}");
        // A disabled entry's value is not checked, so Nope is not reported.
        config.set("consent_config_tag", "{\"enable\":false,\"decisionValue\":\"Nope\"}");
        SaveServiceHelper.save(new DynamicObject[] {config});
        // Both nodes define only Other, so every value checked is undefined.
        AuditTask saved = node("e", "Other,o,consent");
        AuditTask missing = node("e", "Other,o,consent");
        saved.getExtAttrGroup().get("autosmartapprovesetting").setExtAttrValue(
                Collections.<String, Object>singletonMap("scenesetting", "{\"saveValue\":\"" + config.getPkValue() + "\"}"));
        // Id 42 matches no saved config, so the default values Consent and Reject are checked
        // instead.
        missing.getExtAttrGroup().get("autosmartapprovesetting").setExtAttrValue(
                Collections.<String, Object>singletonMap("scenesetting", "{\"saveValue\":\"42\"}"));
        // The saved node reports only its enabled ToPeople; the missing one reports the two
        // defaults.
        assertEquals(Arrays.asList("自动智审决策项「ToPeople」在节点决策项中未定义",
                "自动智审决策项「Consent」在节点决策项中未定义", "自动智审决策项「Reject」在节点决策项中未定义"),
                infos(validate("e", saved, missing)));
    }
}
