/*
 * The usages of a multi-dimension condition setting: the values of the condition-setting form's
 * usage combo (fah_mulcondition.usage). The usage decides which target columns a setting has and
 * where its value settings are kept.
 */
package kd.fi.v2.fah.autogen.enums.conditions;

public enum FahMulConditionUsageEnum {

    /** 账务规则：目标列为账务规则的目标字段与辅助核算类型 */
    ACCOUNT_RULE("1"),
    /** 反向添加辅助核算：目标列为辅助核算类型 */
    REVERSE_ADD_ASST("2"),
    /** 单据字段条件：目标列为来源单据的字段 */
    BILL_FIELD("3"),
    /** 业务事件分录条件：目标列为事件规则的分录类型 */
    EVT_LINE_CONDITION("4"),
    /** 分流方案：各取值分支给出适用的事件规则 */
    DISPATCH_SCHEME("5");

    private final String code;

    FahMulConditionUsageEnum(String code) {
        this.code = code;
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
