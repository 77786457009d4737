/*
 * Stand-in for the host platform: an entity of the metadata (the main entity, an entry, a
 * sub-entry, or the rows of a multi-select field) with its table, key column and, for rows, the
 * column holding the parent's key. Builds its properties from the metadata JSON.
 */
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityType extends DynamicObjectType {

    private final String table;
    private final boolean textKey;
    private final EntityType parent;
    private final String parentColumn;
    private final DynamicProperty primaryKey;

    protected EntityType(String name, String table, String key, boolean textKey, EntityType parent,
            String parentColumn) {
        super(name);
        this.table = table;
        this.textKey = textKey;
        this.parent = parent;
        this.parentColumn = parentColumn;
        this.primaryKey = new DynamicProperty("id", textKey ? "text" : "long", key, null);
        addProperty(primaryKey);
    }

    /** The table. */
    public String getAlias() {
        return table;
    }

    /** Every route is the one database. */
    public String getDBRouteKey() {
        return "ai";
    }

    /** The "id" property; its alias is the key column. */
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public EntityType getParent() {
        return parent;
    }

    /** The column holding the parent row's key (null for a main entity). */
    public String getParentColumn() {
        return parentColumn;
    }

    public boolean isTextKey() {
        return textKey;
    }

    /** Adds the "fields" and "entries" of a metadata object; entries are also put in {@code all}. */
    protected void build(JSONObject def, Map<String, EntityType> all) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                addField(f.getKey(), f.getValue());
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        boolean sub = this instanceof EntryType;
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            JSONObject d = (JSONObject) e.getValue();
            String name = e.getKey();
            String t = d.getString("table") != null ? d.getString("table") : table + "_" + name;
            String key = d.getString("key") != null ? d.getString("key") : sub ? "fdetailid" : "fentryid";
            String pcol = primaryKey.getAlias();
            EntryType et = sub ? new SubEntryType(name, t, key, this, pcol) : new EntryType(name, t, key, this, pcol, true);
            all.put(name, et);
            et.build(d, all);
            addProperty(new EntryProp(name, d.getString("caption"), et));
        }
    }

    private void addField(String name, Object def) {
        JSONObject o = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
        String spec = def instanceof String ? (String) def : o.getString("type");
        String type = spec == null ? "" : spec;
        String ref = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            ref = type.substring(colon + 1);
            type = type.substring(0, colon);
        }
        String caption = o.getString("caption");
        String column = o.getString("column");
        switch (type) {
            case "basedata":
                addProperty(new BasedataProp(name, column != null ? column : "f" + name + "id", caption, ref));
                break;
            case "mulbasedata":
                String t = o.getString("table") != null ? o.getString("table") : table + "_" + name;
                EntryType rows = new EntryType(name, t, "fpkid", this, "fid", false);
                rows.addProperty(new BasedataProp("fbasedataid", "fbasedataid", null, ref));
                addProperty(new MulBasedataProp(name, caption, ref, rows));
                break;
            case "text": case "mltext": case "long": case "integer": case "decimal": case "boolean": case "date":
                addProperty(new DynamicProperty(name, type, column != null ? column : "f" + name, caption));
                break;
            default:
                throw new KDBizException("unknown field type '" + spec + "' of " + getName() + "." + name);
        }
    }
}
