/*
 * One accounting line of a universal rule. Every value is the id of a value setting (0 or null =
 * not set); dc "NO" means the line has no debit/credit direction.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

/**
 * Plain holder with no defaults: every field starts null, which for the id fields means not set,
 * while dc stays null rather than "NO" until it is set.
 */
public class FahAcctRuleLine {

    /** 事件行类型：本行取数的事件行；为空时取第一行事件行 */
    private Long lineType;
    /** 借贷方向 */
    private String dc;
    /** 金额（本位币） */
    private Long amountLocal;
    /**
     * Like every Long field here, exchangeRate holds the id of a value setting, not a rate itself.
     */
    private Long exchangeRate;
    private Long account;
    private Long summary;
    /**
     * Quantity, measurement and unitprice are separate value-setting ids, and each may be set or
     * left 0 or null on its own.
     */
    private Long quantity;
    /** 计量单位 */
    private Long measurement;
    private Long unitprice;

    /**
     * The accessors store and return values unchanged, and nothing here checks ids for 0 or null
     * or dc for known values, so callers must handle an unset id and dc "NO" themselves.
     */
    public Long getLineType() {
        return lineType;
    }

    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Long getAmountLocal() {
        return amountLocal;
    }

    public void setAmountLocal(Long amountLocal) {
        this.amountLocal = amountLocal;
    }

    public Long getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Long exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getSummary() {
        return summary;
    }

    public void setSummary(Long summary) {
        this.summary = summary;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Long getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Long measurement) {
        this.measurement = measurement;
    }

    public Long getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Long unitprice) {
        this.unitprice = unitprice;
    }
}
