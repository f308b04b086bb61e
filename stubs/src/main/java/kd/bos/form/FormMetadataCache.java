// Stand-in for the host framework (kd.bos): form configurations from metadata/<id>.json.
package kd.bos.form;

import standin.FormMeta;
import standin.Metadata;

/**
 * Form configurations built from the metadata (see {@link Metadata}).
 */
public class FormMetadataCache {

    /**
     * The form's configuration; IllegalArgumentException when there is no metadata.
     */
    public static FormConfig getFormConfig(String formId) {
        FormMeta form = Metadata.form(formId);
        if (form == null) {
            throw new IllegalArgumentException("No metadata for form " + formId);
        }
        return new FormConfig(form.getEntityTypeId());
    }
}
