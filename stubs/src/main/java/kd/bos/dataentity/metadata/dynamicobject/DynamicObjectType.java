// Stand-in for the host framework (kd.bos): the type of a DynamicObject, a named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A named type with its properties in declaration order. Serializable, as DynamicObjects travel
 * with their type.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    /**
     * Host side: a type without properties; add them through {@link #getProperties()}.
     */
    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Host side: the live map of properties by name, in declaration order.
     */
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
