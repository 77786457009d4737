/*
 * One value setting (取值设置) of a target field, as the forms send it in cfgjson and as it is
 * stored in fah_dyn_extfld_val: the branch it belongs to, its owner rule, how the value is got and
 * the expression that gets it.
 */
package kd.fi.v2.fah.models.event.eventrule;

public class DynamicExtractFieldValueSetData {

    /** fah_dyn_extfld_val 主键，空或 0 时保存时生成 */
    private Long id;
    /** 取值分支ID */
    private Long branchId;
    /** 所属规则ID（事件规则、账务规则或条件设置） */
    private Long ruleId;
    /** 取值方式编码 */
    private String getValueType;
    /** 取值表达式 */
    private String expressionValue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(String getValueType) {
        this.getValueType = getValueType;
    }

    public String getExpressionValue() {
        return expressionValue;
    }

    public void setExpressionValue(String expressionValue) {
        this.expressionValue = expressionValue;
    }
}
