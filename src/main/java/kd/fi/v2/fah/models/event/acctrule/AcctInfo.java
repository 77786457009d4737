/*
 * One row of an accounting purpose: seq 0 carries the public information (voucher type, creator),
 * any other seq an accounting line. Values are value-setting ids, 0 or null = not filled.
 */
package kd.fi.v2.fah.models.event.acctrule;

public class AcctInfo {

    private int seq;
    private Long voucherType;
    /** 制单人 */
    private Long creator;
    /** 借贷方向 */
    private String acctDirection;
    /** 本位币金额 */
    private Long amount;
    private Long account;
    private Long summary;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(Long voucherType) {
        this.voucherType = voucherType;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getAcctDirection() {
        return acctDirection;
    }

    public void setAcctDirection(String acctDirection) {
        this.acctDirection = acctDirection;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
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
}
