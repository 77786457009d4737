/*
 * The accounting configuration of one accounting purpose in a universal rule: voucher type and
 * creator (value-setting ids) and the accounting lines.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.ArrayList;
import java.util.List;

public class FahAcctRuleDetailInfo {

    /** 核算目的 id */
    private Long acctPurposeId;
    /** 凭证类型 */
    private Long voucherType;
    /** 制单人 */
    private Long vchCreator;
    private List<FahAcctRuleLine> ruleLines = new ArrayList<>();

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    public void setAcctPurposeId(Long acctPurposeId) {
        this.acctPurposeId = acctPurposeId;
    }

    public Long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(Long voucherType) {
        this.voucherType = voucherType;
    }

    public Long getVchCreator() {
        return vchCreator;
    }

    public void setVchCreator(Long vchCreator) {
        this.vchCreator = vchCreator;
    }

    public List<FahAcctRuleLine> getRuleLines() {
        return ruleLines;
    }

    public void setRuleLines(List<FahAcctRuleLine> ruleLines) {
        this.ruleLines = ruleLines == null ? new ArrayList<>() : ruleLines;
    }
}
