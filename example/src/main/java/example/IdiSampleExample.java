package example;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.IdiService;
import standin.Metadata;

/**
 * The example, doing the host's part with the stand-ins: it registers a business bill
 * ({@code cas_paybill}), stores its {@code bos_entityobject} record, one bill, one IDI scheme
 * with the engine's conclusion and the tenant's IDI parameter, opens the sample form {@code idi_sample}, picks the bill, clicks
 * OK and prints what the smart panel received.
 */
public final class IdiSampleExample {

    private IdiSampleExample() {
    }

    /**
     * Runs the example.
     */
    public static void main(String[] args) {
        Metadata.register("{\"id\":\"cas_paybill\",\"kind\":\"bill\",\"appId\":\"cas\",\"orgField\":\"org\","
                + "\"fields\":{\"billno\":{\"type\":\"text\"},\"org\":{\"type\":\"long\"}}}");
        Metadata.register("{\"id\":\"bos_entityobject\",\"kind\":\"basedata\",\"pkType\":\"string\","
                + "\"fields\":{\"number\":{\"type\":\"text\"}}}");

        DynamicObject objectType = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        objectType.set("id", "cas_paybill");
        objectType.set("number", "cas_paybill");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FKD-0001");
        bill.set("org", 100000L);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        scheme.set("number", "PAY_CHECK");
        scheme.set("name", "Payment check");
        scheme.set("sourceentitynumber", "cas_paybill");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
        param.set("param_key", "reprocessDataScope");
        param.set("param_val", "none");
        SaveServiceHelper.save(new DynamicObject[] {objectType, bill, scheme, param});
        IdiService.setConclusion("PAY_CHECK", "{\"status\":\"succeed\",\"controlStatus\":\"confirm\","
                + "\"title\":\"Payment check\",\"content\":[\"Payee account differs from the contract.\"]}");

        FormView page = Host.open("idi_sample", null, null, null);
        page.getModel().setValue("objectid", bill.getPkValue());
        Host.click(page, "btnok");

        CustomControl panel = (CustomControl) page.getControl("customcontrolap");
        System.out.println("bill " + bill.getString("billno") + " (id " + bill.getPkValue() + "), scheme "
                + page.getModel().getValue("matchschemanumber") + " (id " + scheme.getPkValue() + ")");
        System.out.println("panel got: " + JSON.toJSONString(panel.getData()));
    }
}
