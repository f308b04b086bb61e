// Stand-in for the host framework (kd.bos): design metadata of one form and its entity.
package standin;

import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * A form or entity as read from {@code metadata/<id>.json} (see {@link Metadata}).
 */
public class FormMeta {

    private final String id;
    private final String kind;
    private final String entityTypeId;
    private final List<String> plugins;
    private final List<ControlMeta> controls;
    private final MainEntityType entityType;

    public FormMeta(String id, String kind, String entityTypeId, List<String> plugins,
            List<ControlMeta> controls, MainEntityType entityType) {
        this.id = id;
        this.kind = kind;
        this.entityTypeId = entityTypeId;
        this.plugins = plugins;
        this.controls = controls;
        this.entityType = entityType;
    }

    public String getId() {
        return id;
    }

    /**
     * bill, basedata or form.
     */
    public String getKind() {
        return kind;
    }

    /**
     * The entity type id of the form's configuration (the id unless given).
     */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * Class names of the form's plug-ins, in order.
     */
    public List<String> getPlugins() {
        return plugins;
    }

    /**
     * The top-level controls.
     */
    public List<ControlMeta> getControls() {
        return controls;
    }

    /**
     * The type of the form's data (header fields and entries).
     */
    public MainEntityType getEntityType() {
        return entityType;
    }
}
