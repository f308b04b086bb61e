// Stand-in for the host framework (kd.bos): the database, as in-memory rows per entity.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stored rows (copies of saved objects) per entity, by primary key. Values are compared by their
 * plain form: numbers by value (1L, 1 and "1" are equal), booleans as "1"/"0", a referenced
 * object by its pk, anything else by its text.
 */
public final class DataStore {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new HashMap<>();
    private static long lastId = 100000L;

    private DataStore() {
    }

    /**
     * A new long id.
     */
    public static synchronized long newId() {
        return ++lastId;
    }

    /**
     * Stores a copy of {@code obj} under its pk, replacing the row with that pk.
     */
    public static synchronized void put(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            throw new IllegalArgumentException("No pk on " + obj.getDataEntityType().getName());
        }
        String entity = obj.getDataEntityType().getName();
        if (!ROWS.containsKey(entity)) {
            ROWS.put(entity, new LinkedHashMap<String, DynamicObject>());
        }
        ROWS.get(entity).put(key(obj.getPkValue()), copy(obj, null));
    }

    /**
     * The stored row of {@code entity} with primary key {@code pk} (not a copy), or null.
     */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<String, DynamicObject> rows = ROWS.get(entity);
        return rows == null || pk == null ? null : rows.get(key(pk));
    }

    /**
     * The stored rows matching all filters ("=" or "in"), as plain rows holding "id" and the
     * selected fields, where a basedata field holds the referenced pk.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        Map<String, DynamicObject> rows = ROWS.containsKey(entity) ? ROWS.get(entity)
                : Collections.<String, DynamicObject>emptyMap();
        DynamicObjectType source = Metadata.entity(entity);
        if (source == null && !rows.isEmpty()) {
            source = rows.values().iterator().next().getDataEntityType();
        }
        List<String> fields = fields(selectFields);
        DynamicObjectType rowType = source == null ? new DynamicObjectType(entity) : queryType(source, fields);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : rows.values()) {
            if (matches(row, filters)) {
                DynamicObject plain = result.addNew();
                plain.set("id", row.getPkValue());
                for (String field : fields) {
                    Object value = row.get(field);
                    plain.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }

    /**
     * A copy of {@code src} of the same type holding "id" and the listed fields (all when null);
     * entry rows are copied too.
     */
    public static DynamicObject copy(DynamicObject src, String selectFields) {
        List<String> fields = selectFields == null ? null : fields(selectFields);
        DynamicObject target = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties().values()) {
            String name = p.getName();
            if (fields != null && !fields.contains(name) && !"id".equals(name)) {
                continue;
            }
            if (src.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    target.getDynamicObjectCollection(name).add(copy(row, null));
                }
            } else {
                target.set(name, src.get(name));
            }
        }
        return target;
    }

    /**
     * Forgets all rows.
     */
    public static synchronized void reset() {
        ROWS.clear();
        lastId = 100000L;
    }

    private static List<String> fields(String selectFields) {
        List<String> list = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                list.add(f.trim());
            }
        }
        return list;
    }

    /** The row type of a query: "id" and the fields, a basedata field typed as its entity's pk. */
    private static DynamicObjectType queryType(DynamicObjectType source, List<String> fields) {
        DynamicObjectType type = new DynamicObjectType(source.getName());
        type.getProperties().put("id", source.getProperties().get("id"));
        for (String field : fields) {
            Metadata.Property p = (Metadata.Property) source.getProperties().get(field);
            if (p == null) {
                throw new IllegalArgumentException("No field " + field + " in " + source.getName());
            }
            if ("basedata".equals(p.getKind())) {
                MainEntityType ref = Metadata.entity(p.getEntity());
                boolean text = ref != null && ref.getPrimaryKey().getPropertyType() == String.class;
                p = new Metadata.Property(field, text ? "text" : "long", null, null);
            }
            type.getProperties().put(field, p);
        }
        return type;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            String value = key(row.get(f.getProperty()));
            Collection<?> wanted;
            if ("=".equals(f.getCP())) {
                wanted = Collections.singletonList(f.getValue());
            } else if ("in".equalsIgnoreCase(f.getCP())) {
                wanted = f.getValue() instanceof Object[] ? Arrays.asList((Object[]) f.getValue())
                        : (Collection<?>) f.getValue();
            } else {
                throw new IllegalArgumentException("Unsupported compare type " + f.getCP());
            }
            boolean any = false;
            for (Object w : wanted) {
                any |= Objects.equals(value, key(w));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The plain form of a value, for comparing and as the key of a pk. */
    private static String key(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString();
    }
}
