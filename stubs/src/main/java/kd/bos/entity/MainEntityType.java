// Stand-in for the host framework (kd.bos): the type of a bill, base data or form model.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A main entity type: its app, primary key ("id"), org permission control and its entities.
 */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final String appId;
    private final IDataEntityProperty primaryKey;
    private final PermissionControlType permissionControlType;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    /**
     * Host side: a main type; it is its own first entry in {@link #getAllEntities()}.
     */
    public MainEntityType(String name, String appId, IDataEntityProperty primaryKey,
            PermissionControlType permissionControlType) {
        super(name);
        this.appId = appId;
        this.primaryKey = primaryKey;
        this.permissionControlType = permissionControlType;
        allEntities.put(name, this);
    }

    /**
     * The main entity and each entry type, by name (live: the host side adds the entries).
     */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public String getAppId() {
        return appId;
    }
}
