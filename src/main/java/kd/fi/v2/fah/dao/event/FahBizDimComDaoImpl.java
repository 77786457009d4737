/*
 * The implementation of FahBizDimComDao that DaoFactory hands out. Line type use is read from the
 * multi-select table of fah_biz_dimgrp.evtlinetype, event rule references through the rule lines'
 * bizdim field, and the group data (fah_biz_dimgroupdata) is deleted through its groups.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FahBizDimComDaoImpl implements FahBizDimComDao {

    @Override
    public Set<Long> getQuoEventLineType(Set<Long> lineTypeIds, List<Long> excludeCombinationIds) {
        Set<Long> result = new HashSet<>(8);
        if (lineTypeIds == null || lineTypeIds.isEmpty()) {
            return result;
        }
        // The line type ids come first so they bind to the first IN list; any excluded ids are
        // added after them. For example, {5,6} and [1] give "fbasedataid in (?,?) and fid not in
        // (?)" bound to 5, 6, 1.
        List<Object> params = new ArrayList<>(lineTypeIds);
        // 业务维度组合的多选基础资料“事件行类型”表：fid = 组合id，fbasedataid = 事件行类型id
        StringBuilder sql = new StringBuilder("select fbasedataid from t_fah_biz_dimgrp_evtlinetype where fbasedataid in (")
            .append(placeholders(lineTypeIds.size())).append(')');
        if (excludeCombinationIds != null && !excludeCombinationIds.isEmpty()) {
            sql.append(" and fid not in (").append(placeholders(excludeCombinationIds.size())).append(')');
            params.addAll(excludeCombinationIds);
        }
        try (DataSet ds = DB.queryDataSet(getClass().getName() + ".getQuoEventLineType", FAHCommonConstant.AI,
            sql.toString(), params.toArray())) {
            // Several combinations can use the same line type; the Set keeps each id once.
            for (Row row : ds) {
                result.add(row.getLong("fbasedataid"));
            }
        }
        return result;
    }

    @Override
    public List<String[]> getQuoteEventRuleValueById(Long combinationId) {
        // A null or zero id returns an empty list without querying.
        if (combinationId == null || combinationId == 0L) {
            return new ArrayList<>(0);
        }
        // 一条事件规则可有多个分录行引用同一组合，按编码去重
        Map<String, String[]> rules = new LinkedHashMap<>(8);
        QFilter filter = new QFilter("evtrule_line.bizdim", "=", combinationId);
        // The rows come sorted by number. The LinkedHashMap keeps that order, and putIfAbsent
        // keeps the first row of each number, so a rule that several lines reference appears once.
        for (DynamicObject rule : QueryServiceHelper.query("fah_evt_gen_rule", "number,name", filter.toArray(), "number")) {
            String number = rule.getString("number");
            rules.putIfAbsent(number, new String[] {number, rule.getString("name")});
        }
        return new ArrayList<>(rules.values());
    }

    @Override
    public void deleteGroupDataByDimGrpId(Set<Long> combinationIds) {
        if (combinationIds == null || combinationIds.isEmpty()) {
            return;
        }
        // 分组数据挂在分组下（fgroupid），分组挂在业务维度组合下（fdimgrpid）
        String sql = "delete from t_fah_biz_dimgroupdata where fgroupid in (select fid from t_fah_biz_dimgroup where fdimgrpid in ("
            + placeholders(combinationIds.size()) + "))";
        DB.execute(FAHCommonConstant.AI, sql, combinationIds.toArray());
    }

    /**
     * A count of 3 gives "?,?,?". A count of 0 would give an empty IN list, which the callers'
     * empty checks prevent.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
