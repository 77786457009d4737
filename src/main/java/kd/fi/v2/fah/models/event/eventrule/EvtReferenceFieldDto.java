/*
 * A reference-field expression as sent in fah_dvf_refexpr.cfgjson: the id of its value-setting record
 * in fah_dyn_extfld_val and the custom value (expression) written there.
 */
package kd.fi.v2.fah.models.event.eventrule;

public class EvtReferenceFieldDto {

    // 取值设置 ID（fah_dyn_extfld_val 主键及分支）
    private Long dynExtFldValSetId;
    // 自定义取值
    private String customValue;

    public Long getDynExtFldValSetId() {
        return dynExtFldValSetId;
    }

    public void setDynExtFldValSetId(Long dynExtFldValSetId) {
        this.dynExtFldValSetId = dynExtFldValSetId;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }
}
