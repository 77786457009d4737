/*
 * Stand-in for the host platform: the main entity of a form, read from metadata/<name>.json, with
 * its entries, its operations (type and plug-ins) and its extra form controls.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {

    private final JSONObject def;
    private final Map<String, EntityType> all = new LinkedHashMap<>();

    MainEntityType(String name, JSONObject def) {
        super(name, def.getString("table") != null ? def.getString("table") : "t_" + name,
                def.getString("key") != null ? def.getString("key") : "fid", "text".equals(def.getString("pk")), null, null);
        this.def = def;
        all.put(name, this);
        build(def, all);
    }

    /** The main entity and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        return all;
    }

    public boolean isBaseData() {
        return def.getBooleanValue("basedata");
    }

    /** The type of the operation (save, delete, enable, disable, donothing), or null if the entity has none. */
    public String getOperationType(String opKey) {
        JSONObject op = operation(opKey);
        return op == null ? null : op.getString("type");
    }

    public List<String> getOperationPlugins(String opKey) {
        JSONObject op = operation(opKey);
        JSONArray plugins = op == null ? null : op.getJSONArray("plugins");
        return plugins == null ? Collections.<String>emptyList() : new ArrayList<>(plugins.toJavaList(String.class));
    }

    /** The extra form controls, key to caption, in order. */
    public Map<String, String> getFormControls() {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject form = def.getJSONObject("form");
        if (form != null) {
            form.forEach((k, v) -> out.put(k, v == null ? null : v.toString()));
        }
        return out;
    }

    private JSONObject operation(String opKey) {
        JSONObject ops = def.getJSONObject("operations");
        return ops == null || opKey == null ? null : ops.getJSONObject(opKey);
    }
}
