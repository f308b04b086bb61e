// Stand-in for the host framework (kd.bos): the type of base data (identified by "number").
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A main entity type of kind base data.
 */
public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    /**
     * Host side: see {@link MainEntityType#MainEntityType}.
     */
    public BasedataEntityType(String name, String appId, IDataEntityProperty primaryKey,
            PermissionControlType permissionControlType) {
        super(name, appId, primaryKey, permissionControlType);
    }
}
