// Stand-in for the host framework (kd.bos): builds parameters of common pages.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Builds show parameters.
 */
public class ShowFormHelper {

    /**
     * A modal list page ({@code bos_list}) of the bills of {@code formId}. Lookup lists are not
     * told apart here.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
