/*
 * An access registration (接入注册) of a source bill: its id, the bill's number, whether it is enabled
 * ("1") and whether it is preset.
 */
package kd.fi.v2.fah.dto;

public class FahRegBillDTO {

    private Long id;
    // 来源单据编码
    private String srcBillType;
    private String enable;
    private boolean system;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
