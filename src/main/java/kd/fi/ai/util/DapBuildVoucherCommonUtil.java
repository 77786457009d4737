/*
 * Helpers shared by the voucher builders and the matching-template plug-ins.
 */
package kd.fi.ai.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.v2.fah.utils.StringUtils;

public final class DapBuildVoucherCommonUtil {

    private DapBuildVoucherCommonUtil() {
    }

    /**
     * For a base-data entity, the names of its number and name properties under the keys "number"
     * and "name", read from its metadata: the property so named, or else the text property stored
     * in the fnumber / fname column. A blank name, an unknown entity or one that is not base data
     * gives an empty map (never null).
     */
    public static Map<String, String> getBaseDataProp(String entityId) {
        Map<String, String> props = new HashMap<>(2);
        if (StringUtils.isBlank(entityId)) {
            return props;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(entityId.trim());
        } catch (RuntimeException ex) {
            // 不是实体编码（例如辅助资料分组 id），按非基础资料处理
            return props;
        }
        if (!type.isBaseData()) {
            return props;
        }
        putProp(props, type, "number", "fnumber");
        putProp(props, type, "name", "fname");
        return props;
    }

    private static void putProp(Map<String, String> props, MainEntityType type, String role, String column) {
        if (type.getProperty(role) != null) {
            props.put(role, role);
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && column.equalsIgnoreCase(((DynamicProperty) p).getAlias())
                    && ("text".equals(((DynamicProperty) p).getType()) || "mltext".equals(((DynamicProperty) p).getType()))) {
                props.put(role, p.getName());
                return;
            }
        }
    }
}
