/*
 * Stand-in for the host platform: one property of a data entity type. The type is one of the
 * metadata's field types (text, mltext, long, integer, decimal, boolean, date, basedata,
 * mulbasedata), "entry", "seq" (the 1-based row number of an entry row) or null (a query
 * result's value, kept as given); the alias is its column (or table, for collections).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String alias;
    private final String caption;
    private final String refEntity;
    private final EntityType itemType;

    public DynamicProperty(String name, String type, String alias, String caption) {
        this(name, type, alias, caption, null, null);
    }

    protected DynamicProperty(String name, String type, String alias, String caption, String refEntity,
            EntityType itemType) {
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.caption = caption;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption != null ? caption : name);
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    /** The entity a base-data or multi-select field points at. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or multi-select field, else null. */
    public EntityType getItemType() {
        return itemType;
    }
}
