/*
 * Operator codes of a condition-setting row (fah_mulcondition.entryentity.operator). Only the equal
 * operator may appear on several rows of one node; every other operator is stored as its own key.
 */
package kd.fi.v2.fah.constant.enums;

public enum ConditionOperatorCodeEnum {

    /** 等于 */
    Equal("=");

    private final String key;

    ConditionOperatorCodeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
