/*
 * Works out the business assist values of source-bill rows: each assist item takes its value from
 * a field of the source bill (its sourceFieldKey, or its exp when no key is given). getVars names
 * the fields to select, GetVchFldValue turns one selected row into one BizAssit per item.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.v2.fah.utils.StringUtils;

public class BizAssistRefreshGetHandle {

    private final ISingleTaskContext ctx;
    private final VchTplBizAssists assists;
    // 取值字段（模板中的写法）-> 来源单据上的完整属性路径；找不到的字段不在其中
    private final Map<String, String> fullPropNames = new LinkedHashMap<>();

    public BizAssistRefreshGetHandle(ISingleTaskContext ctx, VchTplBizAssists assists) {
        this.ctx = ctx;
        this.assists = assists;
        for (VchTplAcctItemMap item : assists.getItemClassMaps()) {
            String var = varOf(item);
            if (var != null && !fullPropNames.containsKey(var)) {
                String fullPropName = resolve(var);
                if (fullPropName != null) {
                    fullPropNames.put(var, fullPropName);
                } else if (ctx.getBuildVchContext() != null && ctx.getBuildVchContext().getLogger() != null) {
                    ctx.getBuildVchContext().getLogger().info("source bill field not found: " + var);
                }
            }
        }
    }

    /** The field an item takes its value from: its source field key, else its expression. */
    private static String varOf(VchTplAcctItemMap item) {
        if (StringUtils.isNotBlank(item.getSourceFieldKey())) {
            return item.getSourceFieldKey().trim();
        }
        return StringUtils.isNotBlank(item.getExp()) ? item.getExp().trim() : null;
    }

    /**
     * The query path of a field of the source bill: a dotted key is taken as it is; a plain key is
     * looked up on the header, then on the entries ("entry.key") and sub-entries
     * ("entry.subentry.key"). Null when no entity of the bill has it.
     */
    private String resolve(String key) {
        MainEntityType mainType = ctx.getSrcEntityType();
        if (key.contains(".") || mainType == null) {
            return key;
        }
        for (EntityType type : mainType.getAllEntities().values()) {
            if (!hasProperty(type, key)) {
                continue;
            }
            if (type == mainType || type.getName().equals(mainType.getName())) {
                return key;
            }
            if (type instanceof SubEntryType) {
                return type.getParent().getName() + "." + type.getName() + "." + key;
            }
            return type.getName() + "." + key;
        }
        return null;
    }

    private static boolean hasProperty(EntityType type, String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (key.equals(property.getName())) {
                return true;
            }
        }
        return false;
    }

    /** One source-bill field variable per distinct field the items use. */
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>(fullPropNames.size());
        for (Map.Entry<String, String> e : fullPropNames.entrySet()) {
            vars.add(new SourceBillFieldMode(e.getKey(), e.getValue()));
        }
        return vars;
    }

    /** The properties of the query result that hold the variables, by full property path. */
    public Map<String, DynamicProperty> getDynamicPropertys(DynamicObjectType type) {
        Map<String, DynamicProperty> props = new HashMap<>(fullPropNames.size());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty && fullPropNames.containsValue(property.getName())) {
                props.put(property.getName(), (DynamicProperty) property);
            }
        }
        return props;
    }

    /**
     * The assist values of one query row, one per item in order: a base-data value gives its id as
     * text, any other value its text, and an item whose field has no value (or was not found) "".
     */
    public BizAssitEntry GetVchFldValue(Map<String, DynamicProperty> props, DynamicObject row, Object extra) {
        BizAssitEntry entry = new BizAssitEntry();
        for (VchTplAcctItemMap item : assists.getItemClassMaps()) {
            String var = varOf(item);
            DynamicProperty prop = var == null ? null : props.get(fullPropNames.get(var));
            Object value = prop == null ? null : row.get(prop);
            entry.add(new BizAssit(item.getItemClass(), toText(value)));
        }
        return entry;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
