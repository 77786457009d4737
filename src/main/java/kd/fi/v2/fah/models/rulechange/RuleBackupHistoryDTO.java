/*
 * The backup taken with a rule change (规则备份历史): the changed fields and rows, keyed for display
 * order, and the JSON of the rule's configuration before the change.
 */
package kd.fi.v2.fah.models.rulechange;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.v2.fah.constant.enums.revisionlog.ChangeRuleType;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeType;

/**
 * The change type, rule type and rule id are fixed by the constructor. Only the backup sequence
 * number and the backup JSON can be set later.
 */
public class RuleBackupHistoryDTO {

    private final ChangeType changeType;
    private final ChangeRuleType ruleType;
    private final Long ruleId;
    /**
     * Reads 0 until set. RuleChangeHistoryDTO carries a field of the same name that ties a history
     * record to its backup.
     */
    private int ruleBackupSeqNo;
    // 变更字段，调用方直接向其中写入
    private final Map<String, RuleChangeField> ruleChangeFields = new LinkedHashMap<>();
    // 变更前的配置（JSON）
    private String changeBackup;

    public RuleBackupHistoryDTO(ChangeType changeType, ChangeRuleType ruleType, Long ruleId) {
        this.changeType = changeType;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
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

    public int getRuleBackupSeqNo() {
        return ruleBackupSeqNo;
    }

    public void setRuleBackupSeqNo(int ruleBackupSeqNo) {
        this.ruleBackupSeqNo = ruleBackupSeqNo;
    }

    /**
     * Returns the map itself, not a copy. Because it is a LinkedHashMap, entries keep the order in
     * which callers put them, and that order is used for display.
     */
    public Map<String, RuleChangeField> getRuleChangeFields() {
        return ruleChangeFields;
    }

    public String getChangeBackup() {
        return changeBackup;
    }

    public void setChangeBackup(String changeBackup) {
        this.changeBackup = changeBackup;
    }
}
