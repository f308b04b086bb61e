// Stand-in for the host framework (kd.bos): the row type of an entry of a main entity.
package kd.bos.entity;

/**
 * The type of an entry's rows; its parent is the main entity type that holds the entry.
 */
public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final EntityType parent;

    /**
     * Host side: entry {@code name} of {@code parent}.
     */
    public EntryType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
    }

    public EntityType getParent() {
        return parent;
    }
}
