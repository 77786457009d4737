/*
 * Value settings of condition settings used by dispatch schemes. Each value branch of such a
 * setting (its default branch and the branches of its rows) gives the event rules a matching bill
 * is dispatched to; they come in the operation option EVT_RULE_DATA as a JSON object from branch id
 * to event rule ids, e.g. {"1001":[11,12]}, and are kept as fah_dyn_extfld_val rows of the setting.
 */
package kd.fi.v2.fah.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.ExtractFieldUtils;

public class EventDispatchSchemeUtils {

    /** 取值方式：固定值，取值表达式为以逗号分隔的事件规则ID */
    public static final String VALUE_TYPE_EVT_RULES = "1";

    /** Deletes the value settings of the condition setting with this id. */
    public static void clearOldDataOfValueSettingById(long conditionSettingId) {
        FahEventRuleCfgDAO.deleteDynExtFieldValueSet(conditionSettingId);
    }

    /**
     * Stores, for each branch of the condition setting that evtRuleData gives event rules for, one
     * value setting holding those rules. Branches the setting does not have are ignored.
     */
    public static void saveDispatchSchemeOfValueSetting(DynamicObject conditionSetting, String evtRuleData) {
        Map<String, List<Long>> rulesByBranch = JSON.parseObject(evtRuleData, new TypeReference<Map<String, List<Long>>>() {
        });
        if (rulesByBranch == null || rulesByBranch.isEmpty()) {
            return;
        }
        // 默认取值分支与各行的取值分支
        Set<Long> branchIds = new LinkedHashSet<>(8);
        branchIds.add(conditionSetting.getLong("headvaluesetting"));
        for (DynamicObject row : conditionSetting.getDynamicObjectCollection("entryentity")) {
            branchIds.add(row.getLong("valuesetting"));
        }
        branchIds.remove(0L);

        long settingId = conditionSetting.getLong("id");
        List<DynamicExtractFieldValueSetData> sets = new ArrayList<>(branchIds.size());
        for (Long branchId : branchIds) {
            List<Long> evtRuleIds = rulesByBranch.get(branchId.toString());
            if (evtRuleIds == null || evtRuleIds.isEmpty()) {
                continue;
            }
            DynamicExtractFieldValueSetData set = new DynamicExtractFieldValueSetData();
            set.setBranchId(branchId);
            set.setRuleId(settingId);
            set.setGetValueType(VALUE_TYPE_EVT_RULES);
            set.setExpressionValue(evtRuleIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            sets.add(set);
        }
        ExtractFieldUtils.saveExtractFieldValueSet(sets);
    }
}
