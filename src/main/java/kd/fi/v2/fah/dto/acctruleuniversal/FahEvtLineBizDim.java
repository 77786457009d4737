/*
 * One business dimension of an event line: whether it is enabled and required, and the value
 * setting chosen for it (0 or null = not entered).
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

public class FahEvtLineBizDim {

    private String bizDimName;
    private Boolean enable;
    private Boolean required;
    /** 自定义取值 id */
    private Long customValId;

    public String getBizDimName() {
        return bizDimName;
    }

    public void setBizDimName(String bizDimName) {
        this.bizDimName = bizDimName;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Long getCustomValId() {
        return customValId;
    }

    public void setCustomValId(Long customValId) {
        this.customValId = customValId;
    }
}
