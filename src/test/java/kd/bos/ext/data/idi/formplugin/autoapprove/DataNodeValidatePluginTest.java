package kd.bos.ext.data.idi.formplugin.autoapprove;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;
import standin.Host;

/**
 * Node validation (job 24): DataNodeValidatePlugin as the workflow designer calls it.
 */
public class DataNodeValidatePluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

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
        param.put("processNumber", "proc_1");
        param.put("entityNumber", entityNumber);
        return new DataNodeValidatePlugin().validatePlugin(param);
    }

    @Test
    public void emptyNodeReportsEntityDecisionSchemeAndGroupErrors() {
        AuditTask node = new AuditTask();
        node.setType("IDIAutoSmartApprove");
        node.setName("n1");
        List<WFValidationError> errors = validate("cas_paybill", node);
        assertEquals(4, errors.size());
        assertEquals("proc_1", errors.get(0).getTitle());
        assertEquals("error", errors.get(0).getInfoType());
        assertEquals(java.util.Arrays.asList("单据为空", "审批决策项为空", "未开启洞察审批开关", "未开启自动智审配置"),
                infos(errors));
    }
}
