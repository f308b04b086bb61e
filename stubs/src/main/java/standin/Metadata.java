// Stand-in for the host framework (kd.bos): the metadata repository (metadata/<id>.json or registered).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;

/**
 * Forms and entities by id: {@code metadata/<id>.json} from the classpath, or JSON registered by
 * the host side (which overrides the classpath file). Each is parsed once, so its types are the
 * same objects on every call. The format is described in the stand-in contract: id, kind, pkType,
 * appId, orgField (org permission: dimension "DIM_ORG"), entityTypeId, plugins, fields, entries,
 * controls.
 */
public final class Metadata {

    private static final List<String> KINDS =
            Arrays.asList("text", "boolean", "integer", "long", "multilang", "basedata", "entry");
    private static final Map<String, FormMeta> REGISTERED = new HashMap<>();
    private static final Map<String, FormMeta> CLASSPATH = new HashMap<>();

    private Metadata() {
    }

    /**
     * Parses {@code json} and registers it under its id.
     */
    public static synchronized void register(String json) {
        FormMeta meta = parse(json);
        REGISTERED.put(meta.getId(), meta);
    }

    /**
     * The metadata of {@code id}, or null when there is none.
     */
    public static synchronized FormMeta form(String id) {
        FormMeta meta = REGISTERED.get(id);
        if (meta == null && id != null) {
            if (!CLASSPATH.containsKey(id)) {
                CLASSPATH.put(id, load(id));
            }
            meta = CLASSPATH.get(id);
        }
        return meta;
    }

    /**
     * The entity type of {@code id} (a BasedataEntityType for kind basedata), or null.
     */
    public static MainEntityType entity(String id) {
        FormMeta meta = form(id);
        return meta == null ? null : meta.getEntityType();
    }

    /**
     * The property {@code name} of {@code type}, or null.
     */
    public static IDataEntityProperty property(DynamicObjectType type, String name) {
        return type.getProperties().get(name);
    }

    /**
     * The name of the entry that holds {@code field}, or null for a header field (or none).
     */
    public static String entryOf(MainEntityType type, String field) {
        if (type.getProperties().containsKey(field)) {
            return null;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType && entity.getProperties().containsKey(field)) {
                return entity.getName();
            }
        }
        return null;
    }

    /**
     * Forgets registered metadata.
     */
    public static synchronized void reset() {
        REGISTERED.clear();
    }

    private static FormMeta load(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                buffer.write(chunk, 0, n);
            }
            return parse(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FormMeta parse(String json) {
        JSONObject o = JSON.parseObject(json, Feature.OrderedField);
        String id = o.getString("id");
        String kind = o.containsKey("kind") ? o.getString("kind") : "form";
        String orgField = o.getString("orgField");
        PermissionControlType perm = new PermissionControlType(orgField == null ? null : "DIM_ORG", orgField);
        Property pk = new Property("id", "string".equals(o.getString("pkType")) ? "text" : "long", null, null);
        MainEntityType type = "basedata".equals(kind)
                ? new BasedataEntityType(id, o.getString("appId"), pk, perm)
                : new MainEntityType(id, o.getString("appId"), pk, perm);
        type.getProperties().put("id", pk);
        addFields(type, o.getJSONObject("fields"));
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType entry = new EntryType(name, type);
                entry.getProperties().put("id", new Property("id", "long", null, null));
                addFields(entry, entries.getJSONObject(name));
                type.getAllEntities().put(name, entry);
                type.getProperties().put(name, new Property(name, "entry", null, entry));
            }
        }
        List<String> plugins = new ArrayList<>();
        if (o.getJSONArray("plugins") != null) {
            plugins.addAll(o.getJSONArray("plugins").toJavaList(String.class));
        }
        String entityTypeId = o.containsKey("entityTypeId") ? o.getString("entityTypeId") : id;
        return new FormMeta(id, kind, entityTypeId, plugins, controls(o.getJSONArray("controls")), type);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            type.getProperties().put(name, new Property(name, field.getString("type"), field.getString("entity"), null));
        }
    }

    private static List<ControlMeta> controls(JSONArray array) {
        List<ControlMeta> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject c = array.getJSONObject(i);
                list.add(new ControlMeta(c.getString("key"), c.getString("type"), controls(c.getJSONArray("items"))));
            }
        }
        return list;
    }

    /**
     * A field of an entity type: kind text, boolean, integer, long, multilang, basedata (of
     * {@code entity}) or entry (rows of {@code entryType}).
     */
    public static final class Property implements IDataEntityProperty, Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String kind;
        private final String entity;
        private final EntryType entryType;

        /**
         * A property; IllegalArgumentException for an unknown kind.
         */
        public Property(String name, String kind, String entity, EntryType entryType) {
            if (!KINDS.contains(kind)) {
                throw new IllegalArgumentException("Unknown field type " + kind + " of " + name);
            }
            this.name = name;
            this.kind = kind;
            this.entity = entity;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * The Java type of the value by kind (long.class for a long pk, String.class for text).
         */
        @Override
        public Class<?> getPropertyType() {
            switch (kind) {
                case "boolean": return boolean.class;
                case "integer": return int.class;
                case "long": return long.class;
                case "multilang": return OrmLocaleValue.class;
                case "basedata": return DynamicObject.class;
                case "entry": return DynamicObjectCollection.class;
                default: return String.class;
            }
        }

        public String getKind() {
            return kind;
        }

        /**
         * The referenced entity id of a basedata field, else null.
         */
        public String getEntity() {
            return entity;
        }

        /**
         * The value a new object holds: false, 0, 0L, an empty multilang value, empty entry rows,
         * else null.
         */
        public Object newDefault() {
            switch (kind) {
                case "boolean": return Boolean.FALSE;
                case "integer": return 0;
                case "long": return 0L;
                case "multilang": return new OrmLocaleValue();
                case "entry": return new DynamicObjectCollection(entryType);
                default: return null;
            }
        }
    }
}
