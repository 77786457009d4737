/*
 * Helpers of the multi-dimension condition settings (fah_mulcondition): the target columns a setting
 * gives values to, worked out from its usage and header options the same way the save rebuilds its
 * targetentity rows, and the records that still use a setting.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.utils.StringUtils;

public class FahConditionSettingUtil {

    /** 取值方式：多维条件取值（动态扩展字段的第 11 种取数模式），取值表达式为条件设置ID */
    public static final String VALUE_TYPE_CONDITION = "11";

    /**
     * A message naming what still uses the condition setting, or null when nothing does. Accounting
     * rules and event rules use a setting through their value settings (the condition value type
     * with the setting's id); dispatch schemes through their branch conditions, looked up among the
     * schemes of the setting's source bill when it is given.
     */
    public static String queryReferenceForAll(long id, String usageCode, String srcBillId) {
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(usageCode);
        if (usage == null) {
            return null;
        }
        if (usage == FahMulConditionUsageEnum.DISPATCH_SCHEME) {
            List<Long> schemeIds = FahDispatchRuleDaoImpl.querySchemeIdsByCondition(id);
            if (schemeIds.isEmpty()) {
                return null;
            }
            QFilter filter = new QFilter("id", "in", schemeIds);
            if (StringUtils.isNotEmpty(srcBillId)) {
                filter = filter.and(new QFilter("group", "=", srcBillId));
            }
            String numbers = queryNumbers("fah_evt_dispatch_scheme", filter);
            return numbers == null ? null : ResManager.loadKDString("条件设置已被分流方案引用，不能删除：%s。",
                    "FahConditionSettingUtil_3", "fi-ai-opplugin", numbers);
        }
        QFilter valueSetFilter = new QFilter("getvaluetype", "=", VALUE_TYPE_CONDITION)
                .and(new QFilter("expressionvalue", "=", String.valueOf(id)));
        Set<Long> ownerIds = new LinkedHashSet<>(8);
        for (DynamicObject valueSet : QueryServiceHelper.query("fah_dyn_extfld_val", "ruleId", valueSetFilter.toArray())) {
            ownerIds.add(valueSet.getLong("ruleId"));
        }
        if (ownerIds.isEmpty()) {
            return null;
        }
        if (usage == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
            String numbers = queryNumbers("fah_evt_gen_rule", new QFilter("id", "in", ownerIds));
            return numbers == null ? null : ResManager.loadKDString("条件设置已被事件规则引用，不能删除：%s。",
                    "FahConditionSettingUtil_2", "fi-ai-opplugin", numbers);
        }
        String numbers = queryNumbers("fah_acctrule", new QFilter("id", "in", ownerIds));
        return numbers == null ? null : ResManager.loadKDString("条件设置已被账务规则引用，不能删除：%s。",
                "FahConditionSettingUtil_1", "fi-ai-opplugin", numbers);
    }

    /**
     * The target columns of the setting (key → column name), as getTargetFieldColumnDisplayNameMap
     * gives them. Throws KDBizException with a user message when the usage needs target fields and
     * none is chosen. A setting without a (known) usage has no columns and passes.
     */
    public static Map<String, String> checkAndGetTargetFieldInfo(DynamicObject conditionSetting) {
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(conditionSetting.getString("usage"));
        Map<String, String> columns = getTargetFieldColumnDisplayNameMap(conditionSetting);
        if (usage == null || usage == FahMulConditionUsageEnum.DISPATCH_SCHEME || !columns.isEmpty()) {
            return columns;
        }
        switch (usage) {
            case ACCOUNT_RULE:
                throw new KDBizException(ResManager.loadKDString("请选择目标字段或辅助核算类型。",
                        "FahConditionSettingUtil_4", "fi-ai-opplugin"));
            case REVERSE_ADD_ASST:
                throw new KDBizException(ResManager.loadKDString("请选择辅助核算类型。",
                        "FahConditionSettingUtil_5", "fi-ai-opplugin"));
            case BILL_FIELD:
                throw new KDBizException(ResManager.loadKDString("请选择单据字段。",
                        "FahConditionSettingUtil_6", "fi-ai-opplugin"));
            default:
                throw new KDBizException(ResManager.loadKDString("请选择分录类型。",
                        "FahConditionSettingUtil_7", "fi-ai-opplugin"));
        }
    }

    /**
     * Target field key → column name, in the order of the targetentity rows the save builds. The key
     * is the target field's number, or for a row with a type (assist type, line type) the number and
     * the type id joined by "_"; these are the inner keys of cfgjson.
     */
    public static Map<String, String> getTargetFieldColumnDisplayNameMap(DynamicObject conditionSetting) {
        Map<String, String> columns = new LinkedHashMap<>(8);
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(conditionSetting.getString("usage"));
        if (usage == null) {
            return columns;
        }
        switch (usage) {
            case ACCOUNT_RULE:
                Set<FahTargetFieldEnum> fields = new TreeSet<>(Comparator.comparingInt(FahTargetFieldEnum::getCode));
                for (String option : splitOptions(conditionSetting.getString("targetfieldoptions"))) {
                    FahTargetFieldEnum field = FahTargetFieldEnum.findByNumber(option);
                    if (field != null) {
                        fields.add(field);
                    }
                }
                for (FahTargetFieldEnum field : fields) {
                    columns.put(field.getNumber(), field.getName());
                }
                putTypeColumns(columns, conditionSetting, "asstacttype", FahTargetFieldEnum.ASSTACCTTYPE);
                putTypeColumns(columns, conditionSetting, "cashflowasstacttype", FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE);
                break;
            case REVERSE_ADD_ASST:
                putTypeColumns(columns, conditionSetting, "asstacttype", FahTargetFieldEnum.ASSTACCTTYPE);
                putTypeColumns(columns, conditionSetting, "cashflowasstacttype", FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE);
                break;
            case BILL_FIELD:
                for (String billField : new TreeSet<>(splitOptions(conditionSetting.getString("billfieldoptions")))) {
                    columns.put(billField, billField);
                }
                break;
            case EVT_LINE_CONDITION:
                putTypeColumns(columns, conditionSetting, "evtlinetype", FahTargetFieldEnum.EVT_LINE_CONDITION);
                break;
            default:
                break;
        }
        return columns;
    }

    /** One column per selected base-data row of the multi-select field, named "target (type name)". */
    private static void putTypeColumns(Map<String, String> columns, DynamicObject conditionSetting, String fieldKey,
                                       FahTargetFieldEnum target) {
        Object value = conditionSetting.get(fieldKey);
        if (!(value instanceof DynamicObjectCollection)) {
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            long typeId = row.getLong("fbasedataid_id");
            DynamicObject type = row.getDynamicObject("fbasedataid");
            String typeName = type == null ? String.valueOf(typeId) : type.getString("name");
            columns.put(target.getNumber() + "_" + typeId, target.getName() + "（" + typeName + "）");
        }
    }

    /** The non-blank pieces of a comma-separated option list, as the save stores them. */
    private static List<String> splitOptions(String options) {
        List<String> pieces = new ArrayList<>(8);
        if (StringUtils.isEmpty(options)) {
            return pieces;
        }
        for (String piece : options.split(",")) {
            if (StringUtils.isNotEmpty(piece)) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    /** The numbers of the entity's records matching the filter, joined with "、"; null when none. */
    private static String queryNumbers(String entity, QFilter filter) {
        List<String> numbers = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", filter.toArray())) {
            numbers.add(row.getString("number"));
        }
        return numbers.isEmpty() ? null : String.join("、", numbers);
    }
}
