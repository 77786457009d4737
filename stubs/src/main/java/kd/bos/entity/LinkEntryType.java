/*
 * Stand-in for the host platform: the link entry type (source-bill links). The metadata of this
 * stand-in declares none, so no entity is of this type.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    protected LinkEntryType(String name, String table, String key, EntityType parent, String parentColumn) {
        super(name, table, key, parent, parentColumn, true);
    }
}
