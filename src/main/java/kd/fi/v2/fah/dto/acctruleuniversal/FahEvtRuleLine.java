/*
 * One event line of a universal rule: line type, original amount and currency (value-setting ids)
 * and the business dimensions of the line.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.LinkedHashMap;

public class FahEvtRuleLine {

    /** 事件行类型 id */
    private Long lineType;
    /** 金额（原币） */
    private Long amountOriginal;
    /** 币种 */
    private Long currencyOriginal;
    /** 业务维度标识 → 维度取值 */
    private LinkedHashMap<String, FahEvtLineBizDim> bizDimGrp = new LinkedHashMap<>();

    public Long getLineType() {
        return lineType;
    }

    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }

    public Long getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(Long amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public Long getCurrencyOriginal() {
        return currencyOriginal;
    }

    public void setCurrencyOriginal(Long currencyOriginal) {
        this.currencyOriginal = currencyOriginal;
    }

    public LinkedHashMap<String, FahEvtLineBizDim> getBizDimGrp() {
        return bizDimGrp;
    }

    public void setBizDimGrp(LinkedHashMap<String, FahEvtLineBizDim> bizDimGrp) {
        this.bizDimGrp = bizDimGrp == null ? new LinkedHashMap<>() : bizDimGrp;
    }
}
