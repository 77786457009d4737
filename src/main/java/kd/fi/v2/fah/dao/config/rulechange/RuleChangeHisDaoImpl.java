/*
 * Reads and writes the change history of rules: t_fah_rulechange_his holds one row per recorded
 * change, t_fah_rulebackup_his the backup taken with it (the changed fields as JSON and the old
 * configuration). Both tables are in schema.sql.
 */
package kd.fi.v2.fah.dao.config.rulechange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeRuleType;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeType;
import kd.fi.v2.fah.models.rulechange.RuleBackupHistoryDTO;
import kd.fi.v2.fah.models.rulechange.RuleChangeHistoryDTO;

public class RuleChangeHisDaoImpl {

    /**
     * Only used to generate new ids; the SQL strings below spell this table name out themselves,
     * so a rename has to change both.
     */
    private static final String HIS_TABLE = "t_fah_rulechange_his";
    private static final String BACKUP_TABLE = "t_fah_rulebackup_his";

    /**
     * Sorted by fseqno descending so the newest change comes first. The SQL has no row limit;
     * getRuleLastChange stops reading after limit rows.
     */
    private static final String SELECT_LAST = "select fid, fruletype, fruleid, fchangetype, fseqno, fbackupseqno, "
            + "fmodifierid, fmodifytime from t_fah_rulechange_his where fruletype = ? and fruleid = ? "
            + "order by fseqno desc";
    private static final String INSERT_HIS = "insert into t_fah_rulechange_his (fid, fruletype, fruleid, "
            + "fchangetype, fseqno, fbackupseqno, fmodifierid, fmodifytime) values (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_BACKUP = "insert into t_fah_rulebackup_his (fid, fruletype, fruleid, "
            + "fchangetype, fbackupseqno, fchangefields, fbackup) values (?, ?, ?, ?, ?, ?, ?)";

    /**
     * 查询规则最新的变更记录，按序号倒序，最多 limit 条；没有记录时为空列表
     */
    public static List<RuleChangeHistoryDTO> getRuleLastChange(ChangeRuleType type, Long ruleId, int limit) {
        // limit is also the initial capacity, so a negative limit throws IllegalArgumentException
        // before any query runs.
        List<RuleChangeHistoryDTO> result = new ArrayList<>(limit);
        try (DataSet ds = DB.queryDataSet(RuleChangeHisDaoImpl.class.getName() + ".getRuleLastChange",
                FAHCommonConstant.AI, SELECT_LAST, new Object[] {type.getCode(), ruleId})) {
            // The size check comes first, so no row is read once limit is reached. For example,
            // limit 3 over ten stored changes returns the three with the highest fseqno, newest
            // first, and limit 0 returns an empty list.
            while (result.size() < limit && ds.hasNext()) {
                Row row = ds.next();
                // save stores the change type by its enum name, so valueOf turns it back into the
                // enum; a name the enum lacks throws IllegalArgumentException. The rule type and
                // rule id come from the arguments, which the query filtered on.
                RuleChangeHistoryDTO dto = new RuleChangeHistoryDTO(row.getLong("fmodifierid"),
                        row.getDate("fmodifytime"), ChangeType.valueOf(row.getString("fchangetype")), type, ruleId);
                dto.setId(row.getLong("fid"));
                dto.setSeqNo(row.getInteger("fseqno"));
                dto.setRuleBackupSeqNo(row.getInteger("fbackupseqno"));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * 写入一条变更记录及其备份；记录的主键为空时取新主键
     */
    public static void save(RuleChangeHistoryDTO history, RuleBackupHistoryDTO backup) {
        Long hisId = history.getId();
        // A null or zero id gets a newly generated one. It is written back to history, so the
        // caller can see the id the row was stored under.
        if (hisId == null || hisId == 0L) {
            hisId = DB.genLongIds(HIS_TABLE, 1)[0];
            history.setId(hisId);
        }
        // With no modify time, the current time is used. It is passed as a Timestamp so the time
        // of day is kept, not just the date.
        Date modifyTime = history.getModifyTime() == null ? new Date() : history.getModifyTime();
        // The rule type is stored by its code and the change type by its enum name, the same forms
        // getRuleLastChange filters and parses.
        DB.execute(FAHCommonConstant.AI, INSERT_HIS, new Object[] {hisId, history.getRuleType().getCode(),
            history.getRuleId(), history.getChangeType().name(), history.getSeqNo(), history.getRuleBackupSeqNo(),
            history.getModifyUserId(), new Timestamp(modifyTime.getTime())});
        // Every backup row gets a fresh id. Nothing here stores hisId with it; the backup matches
        // its change only by rule type, rule id, change type and backup sequence number.
        long backupId = DB.genLongIds(BACKUP_TABLE, 1)[0];
        // fastjson serializes the changed fields to JSON text.
        DB.execute(FAHCommonConstant.AI, INSERT_BACKUP, new Object[] {backupId, backup.getRuleType().getCode(),
            backup.getRuleId(), backup.getChangeType().name(), backup.getRuleBackupSeqNo(),
            JSON.toJSONString(backup.getRuleChangeFields()), backup.getChangeBackup()});
    }
}
