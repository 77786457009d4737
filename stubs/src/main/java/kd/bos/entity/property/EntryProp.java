/*
 * Stand-in for the host platform: an entry (or sub-entry) of an entity; its value is the
 * collection of rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

    public EntryProp(String name, String caption, EntityType itemType) {
        super(name, "entry", itemType.getAlias(), caption, null, itemType);
    }
}
