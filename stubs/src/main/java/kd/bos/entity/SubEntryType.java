/*
 * Stand-in for the host platform: a sub-entry (rows of an entry row: key fdetailid, parent
 * fentryid, order fseq).
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    protected SubEntryType(String name, String table, String key, EntityType parent, String parentColumn) {
        super(name, table, key, parent, parentColumn, true);
    }
}
