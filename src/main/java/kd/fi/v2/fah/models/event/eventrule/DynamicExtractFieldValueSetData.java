/*
 * One value setting (取值设置) of a rule: how the value of one branch (a field config id of an event
 * rule line, or a value scheme of a condition setting) is got. It comes from the page's cfgjson and
 * is stored as one fah_dyn_extfld_val row.
 */
package kd.fi.v2.fah.models.event.eventrule;

public class DynamicExtractFieldValueSetData {

    // fah_dyn_extfld_val 主键，0 或空表示新建
    private Long id;
    // 所属规则（事件规则或条件设置）
    private Long ruleId;
    // 取值分支 ID
    private Long branchId;
    // 目标字段标识
    private String fieldKey;
    // 取值类型（ExtractTypeEnum / ExtractModeEnum 的编码）
    private String getValueType;
    // 取值表达式
    private String expressionValue;
    // 引用的参考字段配置（fah_dyn_extfld_cfg），未引用为空
    private Long refFieldCfgId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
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

    public Long getRefFieldCfgId() {
        return refFieldCfgId;
    }

    public void setRefFieldCfgId(Long refFieldCfgId) {
        this.refFieldCfgId = refFieldCfgId;
    }
}
