// Stand-in for the host framework (kd.bos): a bill handed to an operation's validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps one bill of an operation.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    /**
     * Host side: wraps {@code dataEntity}.
     */
    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
