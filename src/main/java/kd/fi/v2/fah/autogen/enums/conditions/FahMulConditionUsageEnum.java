/*
 * The usages of a multi-dimension condition setting: the values of the condition-setting form's
 * usage combo (fah_mulcondition.usage). The usage decides which target columns a setting has and
 * where its value settings are kept.
 */
package kd.fi.v2.fah.autogen.enums.conditions;

import kd.bos.dataentity.resource.ResManager;

public enum FahMulConditionUsageEnum {

    /** 账务规则：目标列为账务规则的目标字段与辅助核算类型 */
    ACCOUNT_RULE("1", "账务规则", "FahMulConditionUsageEnum_1"),
    /** 反向添加辅助核算：目标列为辅助核算类型 */
    REVERSE_ADD_ASST("2", "反向添加辅助核算", "FahMulConditionUsageEnum_2"),
    /** 单据字段条件：目标列为来源单据的字段 */
    BILL_FIELD("3", "单据字段条件", "FahMulConditionUsageEnum_3"),
    /** 业务事件分录条件：目标列为事件规则的分录类型 */
    EVT_LINE_CONDITION("4", "业务事件分录条件", "FahMulConditionUsageEnum_4"),
    /** 分流方案：各取值分支给出适用的事件规则 */
    DISPATCH_SCHEME("5", "分流方案", "FahMulConditionUsageEnum_5");

    private final String code;
    private final String name;
    private final String resId;

    FahMulConditionUsageEnum(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-ai-opplugin");
    }

    /** The usage with this code; null for a null, blank or unknown code. */
    public static FahMulConditionUsageEnum parseByCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (FahMulConditionUsageEnum usage : values()) {
            if (usage.code.equals(trimmed)) {
                return usage;
            }
        }
        return null;
    }
}
