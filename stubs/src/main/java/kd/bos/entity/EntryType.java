/*
 * Stand-in for the host platform: an entry of an entity (rows keyed by fentryid, parent fid, order
 * fseq); also the row type of a multi-select field (fpkid, fid, no order column).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends EntityType {

    protected EntryType(String name, String table, String key, EntityType parent, String parentColumn, boolean seq) {
        super(name, table, key, false, parent, parentColumn);
        if (seq) {
            addProperty(new DynamicProperty("seq", "seq", "fseq", null));
        }
    }
}
