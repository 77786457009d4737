/*
 * The kind of rule a change history belongs to; the code is the rule's entity number and is what the
 * history tables store.
 */
package kd.fi.v2.fah.constant.enums.revisionlog;

public enum ChangeRuleType {

    // 事件规则
    FAH_EVT_GEN_RULE("fah_evt_gen_rule");

    private final String code;

    ChangeRuleType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
