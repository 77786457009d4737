/*
 * Stand-in for the host platform: a multi-select base-data field; its value is a collection of
 * rows holding "fbasedataid" (the referenced record) and "fbasedataid_id".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {

    public MulBasedataProp(String name, String caption, String refEntity, EntityType itemType) {
        super(name, "mulbasedata", itemType.getAlias(), caption, refEntity, itemType);
    }
}
