/*
 * Stand-in for the host platform: a base-data (reference) field; its value is the referenced
 * record, its "<name>_id" the referenced id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private Boolean refTextKey;

    public BasedataProp(String name, String alias, String caption, String refEntity) {
        super(name, "basedata", alias, caption, refEntity, null);
    }

    /** Whether the referenced entity is keyed by text (false when its metadata is unknown). */
    public boolean isRefTextKey() {
        if (refTextKey == null) {
            try {
                refTextKey = EntityMetadataCache.getDataEntityType(getRefEntity()).isTextKey();
            } catch (RuntimeException e) {
                refTextKey = Boolean.FALSE;
            }
        }
        return refTextKey;
    }
}
