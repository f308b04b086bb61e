// Stand-in for the host framework (kd.bos): a data entity (bill, base data, entry row, query row).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Metadata;

/**
 * Keeps one value per property of its type. A new object holds the typed defaults (see
 * {@link Metadata.Property#newDefault()}): false, 0, an empty multilang value, empty entry rows.
 * Reading or writing a property the type lacks throws IllegalArgumentException.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Host side: a new object of {@code type} with the typed defaults.
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties().values()) {
            values.put(p.getName(), ((Metadata.Property) p).newDefault());
        }
    }

    /**
     * The value of the primary key "id", or null when the type has none.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * The value as text: null stays null, a multilang value gives its current text.
     */
    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /**
     * The value as long: null or blank is 0, a referenced object gives its pk.
     */
    public long getLong(String name) {
        return toLong(get(name));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    /**
     * The value as boolean: a Boolean, a non-zero number, or the text "true"/"1".
     */
    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Object get(String name) {
        property(name);
        return values.get(name);
    }

    /**
     * Keeps the value. Into a multilang field a String or a Map of locale to text becomes an
     * {@link OrmLocaleValue}.
     */
    public void set(String name, Object value) {
        Metadata.Property p = property(name);
        if ("multilang".equals(p.getKind()) && value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    text.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
            } else {
                text.put("zh_CN", value.toString());
            }
            value = text;
        }
        values.put(name, value);
    }

    private Metadata.Property property(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return (Metadata.Property) p;
    }
}
