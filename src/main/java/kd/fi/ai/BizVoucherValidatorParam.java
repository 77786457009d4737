/*
 * What the save check of one business voucher gathers over its rows: the debit/credit totals, the
 * account mix and the cash-flow flags and sums.
 */
package kd.fi.ai;

import java.math.BigDecimal;
import java.util.Arrays;

public class BizVoucherValidatorParam {

    private boolean checkOriAmount;
    private long currencyIdForCheckOriAmount;
    // [0][0] 借方原币, [0][1] 借方本位币, [1][0] 贷方原币, [1][1] 贷方本位币
    private final BigDecimal[][] amounts = {{BigDecimal.ZERO, BigDecimal.ZERO}, {BigDecimal.ZERO, BigDecimal.ZERO}};
    private boolean includeBWAccount;
    private boolean includeBNAccount;
    private boolean mainCF;
    private boolean suppCF;
    private boolean hashCash;
    private boolean hasPL;
    private boolean notC_NotPL;
    private final BigDecimal[] cashAmt = new BigDecimal[5];
    private boolean needDesign;
    private boolean plMainCf;

    public BizVoucherValidatorParam() {
        Arrays.fill(cashAmt, BigDecimal.ZERO);
    }

    public boolean isCheckOriAmount() {
        return checkOriAmount;
    }

    public void setCheckOriAmount(boolean checkOriAmount) {
        this.checkOriAmount = checkOriAmount;
    }

    /** The currency of the first row, 0 before it is seen. */
    public long getCurrencyIdForCheckOriAmount() {
        return currencyIdForCheckOriAmount;
    }

    public void setCurrencyIdForCheckOriAmount(long currencyIdForCheckOriAmount) {
        this.currencyIdForCheckOriAmount = currencyIdForCheckOriAmount;
    }

    /** The live totals array; callers add into it. */
    public BigDecimal[][] getAmounts() {
        return amounts;
    }

    public boolean isIncludeBWAccount() {
        return includeBWAccount;
    }

    public void setIncludeBWAccount(boolean includeBWAccount) {
        this.includeBWAccount = includeBWAccount;
    }

    /** True if any row uses an in-table account. */
    public boolean isIncludeBNAccount() {
        return includeBNAccount;
    }

    public void setIncludeBNAccount(boolean includeBNAccount) {
        this.includeBNAccount = includeBNAccount;
    }

    public boolean isMainCF() {
        return mainCF;
    }

    public void setMainCF(boolean mainCF) {
        this.mainCF = mainCF;
    }

    public boolean isSuppCF() {
        return suppCF;
    }

    public void setSuppCF(boolean suppCF) {
        this.suppCF = suppCF;
    }

    public boolean isHashCash() {
        return hashCash;
    }

    public void setHashCash(boolean hashCash) {
        this.hashCash = hashCash;
    }

    public boolean isHasPL() {
        return hasPL;
    }

    public void setHasPL(boolean hasPL) {
        this.hasPL = hasPL;
    }

    public boolean isNotC_NotPL() {
        return notC_NotPL;
    }

    public void setNotC_NotPL(boolean notC_NotPL) {
        this.notC_NotPL = notC_NotPL;
    }

    /** The live cash sums (five cells, see BizVoucherSaveValidator.setCheckCashFlowParam). */
    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }
}
