/*
 * Rejects saving a dynamic extension field configuration when its number appears in a fixed
 * restriction table and any enabled function row maps to a mode that the table does not allow for
 * that number. The table is built once when the class loads and is read-only afterwards. validate
 * checks each entity in turn and gathers the display names of the offending modes into one error
 * message per entity. Blank numbers, numbers missing from the table and empty function entries
 * pass without further checks.
 */
package kd.fi.v2.fah.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;

/**
 * 动态扩展字段配置保存校验器
 * 校验函数配置时，不允许勾选了出厂限制的函数
 */
public class DynExtFldCfgSaveValidator extends AbstractValidator {

    /**
     * 受限字段标识清单
     * value 为允许启用的取数模式编码
     */
    private static final Map<String, Set<Integer>> RESTRICTED_FEATURES_MAP = buildRestrictedFeaturesMap();

    /**
     * 构建受限功能映射表
     * 
     * @return 受限功能映射表
     */
    private static Map<String, Set<Integer>> buildRestrictedFeaturesMap() {
        // Keys are matched exactly against the entity's number, so matching is case-sensitive.
        // Values are the mode codes that may stay enabled, and any number not listed here is
        // unrestricted.
        Map<String, Set<Integer>> map = new HashMap<>(32);

        map.put("vouchertype", asSet(11, 6, 1));
        map.put("fcreator", asSet(11, 6, 1, 4, 10, 2));
        map.put("attachment", asSet(11, 1, 4));
        map.put("referenceinformation", asSet(11, 4));

        map.put("entry_amount", asSet(2));
        map.put("entry_currency", asSet(2));
        map.put("entry_amount2", asSet(2));
        map.put("entry_currency2", asSet(2));
        map.put("entry_amount3", asSet(2));
        map.put("entry_currency3", asSet(2));
        map.put("entry_amount4", asSet(2));
        map.put("entry_currency4", asSet(2));
        map.put("entry_condition", asSet(11));

        map.put("amount", asSet(2));
        map.put("amount_base", asSet(2));
        map.put("currency", asSet(2));
        map.put("exchangerate", asSet(2));

        map.put("account", asSet(11, 6, 2, 9));
        map.put("assgrp", asSet(11, 6, 2, 9));
        map.put("summary", asSet(11, 4));

        map.put("cashflowmainitem", asSet(11, 6, 2, 9));
        map.put("cashflowitemassgrp", asSet(11, 6, 2, 9));
        map.put("cashflowsupitem", asSet(11, 6, 2, 9));

        map.put("quantity", asSet(11, 2));
        map.put("measurement", asSet(11, 2));
        map.put("unitprice", asSet(11, 2));

        map.put("biznumber", asSet(11, 2));
        map.put("expiredate", asSet(11, 2));
        map.put("ebizdate", asSet(11, 2));

        // Wrapping the map as unmodifiable keeps the shared static table from being changed by any
        // caller at run time.
        return Collections.unmodifiableMap(map);
    }

    /**
     * 将多个整数转换为不可变的集合
     * 
     * @param values
     *            要转换的整数值
     * @return 包含所有指定值的不可变集合
     */
    private static Set<Integer> asSet(Integer... values) {
        // Duplicate arguments collapse into one element. An empty argument list would give an
        // empty set, which would make every enabled mode disallowed for that key.
        Set<Integer> set = new HashSet<>(values.length);
        Collections.addAll(set, values);
        return Collections.unmodifiableSet(set);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            validateFieldFunctionRestrictions(extendedDataEntity);
        }
    }

    /**
     * 校验函数配置时，不允许勾选了出厂限制的函数
     */
    private void validateFieldFunctionRestrictions(ExtendedDataEntity extendedDataEntity) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        String number = entity.getString("number");
        if (number == null || number.isEmpty()) {
            return;
        }

        // Step 1: Check if number exists in constraints
        Set<Integer> allowedModes = RESTRICTED_FEATURES_MAP.get(number);
        if (allowedModes == null) {
            return;
        }

        // Step 2: Get and validate function entries
        DynamicObjectCollection funcentries = (DynamicObjectCollection) entity.get("funcentry");
        if (funcentries == null || funcentries.isEmpty()) {
            return;
        }

        // Step 3: Collect disallowed modes
        List<String> disallowedNames = new ArrayList<>();
        for (DynamicObject funcentry : funcentries) {
            if (funcentry.getBoolean("func_enable")) {
                // The mode code comes from the row position, so rows must stay in mode-code order.
                // For "amount", whose allowed set is {2}, an enabled row with seq 3 gives code 2
                // and passes, while an enabled row with seq 2 gives code 1 and is reported.
                int modeCode = funcentry.getInt("seq") - 1;
                if (!allowedModes.contains(modeCode)) {
                    ExtractModeEnum mode = ExtractModeEnum.getEnumByCode(modeCode);
                    // A code with no matching enum constant is skipped silently, so a disallowed
                    // but unknown mode produces no message.
                    if (mode != null) {
                        disallowedNames.add(mode.getName().loadKDString());
                    }
                }
            }
        }

        // Step 4: Add error if any disallowed modes found
        if (!disallowedNames.isEmpty()) {
            String name = entity.getString("name");
            String functions = join(disallowedNames);
            String msgPattern =
                ResManager
                    .loadKDString(
                        "该字段【%1$s】【%2$s】出厂限制了不允许配置【%3$s】，请重新配置。",
                        "DynExtFldCfgSaveValidator_0",
                        "fi-ai-opplugin",
                        new Object[] {});
            // The placeholders take the number, the name and the joined mode names, in that order.
            // Only one message is added per entity, however many modes fail.
            addErrorMessage(extendedDataEntity, String.format(msgPattern, number, name, functions));
        }
    }

    /**
     * Joins with the full-width enumeration comma, so [A, B, C] becomes A、B、C. An empty list would
     * give an empty string, but the caller only passes a non-empty list.
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append("、");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

}
