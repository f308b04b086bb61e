// Stand-in for the host framework (kd.bos): an entity type (a main entity or an entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity type; {@code getName()} is inherited.
 */
public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * Host side: a type named {@code name}.
     */
    public EntityType(String name) {
        super(name);
    }
}
