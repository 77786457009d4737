/*
 * Stand-in for the host platform: the type of a data entity (a name and its properties, looked up
 * by name without regard to case). Entity types of the metadata extend it; query results use a
 * plain one whose properties are the selected keys.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (any case), or null. */
    public DynamicProperty getProperty(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty p) {
        properties.add(p);
        byName.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p);
    }
}
