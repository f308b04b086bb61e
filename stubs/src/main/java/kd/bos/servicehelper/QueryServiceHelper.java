// Stand-in for the host framework (kd.bos): queries of stored rows as plain rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * Reads the rows kept by {@link DataStore}.
 */
public class QueryServiceHelper {

    /**
     * Whether a row of {@code entity} with primary key {@code pk} is stored.
     */
    public static boolean exists(String entity, Object pk) {
        return DataStore.find(entity, pk) != null;
    }

    /**
     * The stored rows matching all filters, as plain rows of the selected fields (and "id").
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return DataStore.query(entity, selectFields, filters);
    }

    /**
     * The first row of {@link #query}, or null.
     */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
