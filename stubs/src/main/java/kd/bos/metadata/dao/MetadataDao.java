/*
 * Stand-in for the host platform: reads the form metadata of an entity. A form's id is its entity
 * name; the form is built from the entity's metadata (see FormMetadata).
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
