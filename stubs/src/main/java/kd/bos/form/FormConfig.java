// Stand-in for the host framework (kd.bos): the runtime configuration of a form.
package kd.bos.form;

/**
 * A form's configuration: the entity type its model uses.
 */
public class FormConfig {

    private final String entityTypeId;

    /**
     * Host side: a configuration with this entity type id.
     */
    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
