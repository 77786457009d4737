/*
 * Data access for the dispatch data of dispatch schemes (fah_evt_dispatch_scheme), kept in two
 * plain tables of schema.sql: t_fah_evt_dispatch_line holds the rule lines (scheme, batch, rule
 * line, bill area, branch condition, event rule), one row per event rule of a line;
 * t_fah_evt_dispatch_cond holds the branch conditions (分路条件) that rule lines refer to.
 */
package kd.fi.v2.fah.dao.config.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.dto.acctruleuniversal.FahDispatchSchemeSaveDTO;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;

public class FahDispatchRuleDaoImpl {

    private static final String LINE_TABLE = "t_fah_evt_dispatch_line";
    private static final String COND_TABLE = "t_fah_evt_dispatch_cond";

    /**
     * Replaces the scheme's rule lines of this batch by the given ones: one row per event rule of
     * each rule line.
     */
    public static void insertDisSchemaData(Long schemeId, String batchId, List<EventGenRuleGrp> grps) {
        DB.execute(FAHCommonConstant.AI, "delete from " + LINE_TABLE + " where fschemeid = ? and fbatchid = ?",
                new Object[]{schemeId, batch(batchId)});
        List<Object[]> rows = new ArrayList<>(16);
        for (EventGenRuleGrp grp : grps) {
            if (grp.getTargetEvtGenRules() == null) {
                continue;
            }
            for (EventGenRuleGrp.TargetEvtGenRule rule : grp.getTargetEvtGenRules()) {
                rows.add(new Object[]{schemeId, batch(batchId), grp.getId() == null ? 0L : grp.getId(), grp.getZone(),
                        grp.getConditionEntryId() == null ? 0L : grp.getConditionEntryId(), rule.getId()});
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds(LINE_TABLE, rows.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("insert into " + LINE_TABLE + " (fid, fschemeid, fbatchid, fgroupid, fzone, fcondentryid, fevtruleid) values ");
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = rows.get(i);
            sql.append(i == 0 ? "(?, ?, ?, ?, ?, ?, ?)" : ", (?, ?, ?, ?, ?, ?, ?)", ids[i], r[0], r[1], r[2], r[3], r[4], r[5]);
        }
        DB.execute(FAHCommonConstant.AI, sql);
    }

    /**
     * 保存条件表达式配置: writes the branch conditions, replacing stored ones with the same id; a
     * condition without an id gets a new one. Conditions not sent stay until no rule line refers to
     * them.
     */
    public static void saveConditionEntry(List<FahDispatchSchemeSaveDTO.EntryCondition> entryConditionData, Long schemeId) {
        if (entryConditionData == null || entryConditionData.isEmpty()) {
            return;
        }
        List<Object> sentIds = new ArrayList<>(entryConditionData.size());
        for (FahDispatchSchemeSaveDTO.EntryCondition cond : entryConditionData) {
            if (cond.getId() == null || cond.getId() == 0L) {
                cond.setId(DB.genLongIds(COND_TABLE, 1)[0]);
            }
            sentIds.add(cond.getId());
        }
        SqlBuilder delete = new SqlBuilder();
        delete.append("delete from " + COND_TABLE + " where ");
        delete.appendIn("fid", sentIds);
        DB.execute(FAHCommonConstant.AI, delete);

        SqlBuilder insert = new SqlBuilder();
        insert.append("insert into " + COND_TABLE + " (fid, fschemeid, fzone, fconditionid, fexpression) values ");
        for (int i = 0; i < entryConditionData.size(); i++) {
            FahDispatchSchemeSaveDTO.EntryCondition cond = entryConditionData.get(i);
            insert.append(i == 0 ? "(?, ?, ?, ?, ?)" : ", (?, ?, ?, ?, ?)", cond.getId(), schemeId, cond.getZone(),
                    cond.getConditionId() == null ? 0L : cond.getConditionId(), cond.getExpression());
        }
        DB.execute(FAHCommonConstant.AI, insert);
    }

    /** 删除游离分路条件: deletes the scheme's branch conditions that no rule line refers to. */
    public static void clearUnreferredSchemeEntryRec(Long schemeId) {
        DB.execute(FAHCommonConstant.AI, "delete from " + COND_TABLE + " where fschemeid = ? and not exists "
                + "(select 1 from " + LINE_TABLE + " l where l.fschemeid = " + COND_TABLE + ".fschemeid and l.fcondentryid = "
                + COND_TABLE + ".fid)", new Object[]{schemeId});
    }

    /** The bill areas that have stored rule lines of the scheme in this batch for these rule lines. */
    public static Set<String> queryValuedBillArea(Long schemeId, String batchId, List<Long> grpIds) {
        Set<String> areas = new HashSet<>(8);
        if (grpIds == null || grpIds.isEmpty()) {
            return areas;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fzone from " + LINE_TABLE + " where fschemeid = ? and fbatchid = ? and ", schemeId, batch(batchId));
        sql.appendIn("fgroupid", new ArrayList<Object>(grpIds));
        try (DataSet ds = DB.queryDataSet(FahDispatchRuleDaoImpl.class.getName(), FAHCommonConstant.AI, sql)) {
            while (ds.hasNext()) {
                String zone = ds.next().getString("fzone");
                if (zone != null) {
                    areas.add(zone);
                }
            }
        }
        return areas;
    }

    /** 删除分流规则行: deletes the scheme's rule lines of this batch whose bill area has no values. */
    public static void deleteDispatchRuleLine(Long schemeId, String batchId, Set<String> valuedBillAreas) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from " + LINE_TABLE + " where fschemeid = ? and fbatchid = ?", schemeId, batch(batchId));
        if (valuedBillAreas != null && !valuedBillAreas.isEmpty()) {
            sql.append(" and (fzone is null or not ");
            sql.appendIn("fzone", new ArrayList<Object>(valuedBillAreas));
            sql.append(")");
        }
        DB.execute(FAHCommonConstant.AI, sql);
    }

    /** Removes all dispatch data of the deleted schemes: rule lines, branch conditions and applicable orgs. */
    public static void deleteEvtDispatchEntry(List<Object> schemePks) {
        if (schemePks == null || schemePks.isEmpty()) {
            return;
        }
        SqlBuilder lines = new SqlBuilder();
        lines.append("delete from " + LINE_TABLE + " where ");
        lines.appendIn("fschemeid", schemePks);
        DB.execute(FAHCommonConstant.AI, lines);
        SqlBuilder conds = new SqlBuilder();
        conds.append("delete from " + COND_TABLE + " where ");
        conds.appendIn("fschemeid", schemePks);
        DB.execute(FAHCommonConstant.AI, conds);
        MappingValueDaoImpl orgDao = new MappingValueDaoImpl();
        for (Object pk : schemePks) {
            orgDao.saveValMapOrg(new ArrayList<>(), Long.valueOf(String.valueOf(pk)), "fah_evt_dispatch_scheme");
        }
    }

    /** The ids of the dispatch schemes whose branch conditions use this condition setting. */
    public static List<Long> querySchemeIdsByCondition(long conditionId) {
        List<Long> schemeIds = new ArrayList<>(4);
        try (DataSet ds = DB.queryDataSet(FahDispatchRuleDaoImpl.class.getName(), FAHCommonConstant.AI,
                "select distinct fschemeid from " + COND_TABLE + " where fconditionid = ?", new Object[]{conditionId})) {
            while (ds.hasNext()) {
                schemeIds.add(ds.next().getLong("fschemeid"));
            }
        }
        return schemeIds;
    }

    /** A missing batch is stored as an empty text, so that it compares with "=". */
    private static String batch(String batchId) {
        return batchId == null ? "" : batchId;
    }
}
