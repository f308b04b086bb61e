// Stand-in for the host framework (kd.bos): loading stored bills and making new ones.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import standin.DataStore;

/**
 * Loads copies of the bills kept by {@link DataStore}.
 */
public class BusinessDataServiceHelper {

    /**
     * A copy of the stored bill with only the selected fields (and "id") loaded, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        DynamicObject stored = DataStore.find(entity, pk);
        return stored == null ? null : DataStore.copy(stored, selectFields);
    }

    /**
     * A full copy of the stored bill, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName(), null);
    }

    /**
     * A new, unsaved object of {@code entity} with its typed defaults.
     */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
