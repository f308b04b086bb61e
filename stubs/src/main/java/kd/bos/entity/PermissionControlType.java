// Stand-in for the host framework (kd.bos): how an entity's data permission is controlled.
package kd.bos.entity;

import java.io.Serializable;

/**
 * The permission dimension ("DIM_ORG" for org control) and the field that holds it.
 */
public class PermissionControlType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final String dataDimensionField;

    /**
     * Host side: dimension and field; both null for an entity without permission control.
     */
    public PermissionControlType(String dimension, String dataDimensionField) {
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }
}
