// Stand-in for the host framework (kd.bos): saving bills into the data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

/**
 * Saves bills into {@link DataStore}.
 */
public class SaveServiceHelper {

    /**
     * Gives each bill whose long pk is 0 a new id, then stores a copy of it (replacing the row
     * with that pk). A string pk is kept as given. Returns the bills.
     */
    public static DynamicObject[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            if (pk instanceof Number && ((Number) pk).longValue() == 0L) {
                bill.set("id", DataStore.newId());
            }
            DataStore.put(bill);
        }
        return bills;
    }
}
