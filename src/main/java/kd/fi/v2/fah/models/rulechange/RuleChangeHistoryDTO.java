/*
 * One change-history record of a rule (规则变更历史): who changed which rule when, its sequence number
 * and the sequence number of the backup taken with it. A new record starts at seqNo 1 with no backup
 * yet (ruleBackupSeqNo 0).
 */
package kd.fi.v2.fah.models.rulechange;

import java.util.Date;

import kd.fi.v2.fah.constant.enums.revisionlog.ChangeRuleType;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeType;

public class RuleChangeHistoryDTO {

    // 空表示作为新记录写入
    private Long id;
    private long modifyUserId;
    private Date modifyTime;
    private ChangeType changeType;
    private ChangeRuleType ruleType;
    private Long ruleId;
    private int seqNo = 1;
    private int ruleBackupSeqNo;

    public RuleChangeHistoryDTO(long modifyUserId, Date modifyTime, ChangeType changeType, ChangeRuleType ruleType,
            Long ruleId) {
        this.modifyUserId = modifyUserId;
        this.modifyTime = modifyTime;
        this.changeType = changeType;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getModifyUserId() {
        return modifyUserId;
    }

    public void setModifyUserId(long modifyUserId) {
        this.modifyUserId = modifyUserId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public ChangeRuleType getRuleType() {
        return ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public int getRuleBackupSeqNo() {
        return ruleBackupSeqNo;
    }

    public void setRuleBackupSeqNo(int ruleBackupSeqNo) {
        this.ruleBackupSeqNo = ruleBackupSeqNo;
    }
}
