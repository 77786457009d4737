/*
 * Lookups on accounting rules (fah_acctrule).
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up accounting rules by the event rule they belong to.
 */
public class FahAcctRuleUtils {

    /** 事件规则下的核算规则 id，按 id 排序；没有时为空列表。 */
    public static List<Long> queryAcctRuleIdByEventRuleId(long eventRuleId) {
        List<Long> ids = new ArrayList<>();
        // An event rule id of 0 counts as none, so no query runs and the empty list comes back.
        if (eventRuleId == 0L) {
            return ids;
        }
        // The filter is on eventrule and the sort on id, so the list follows id order.
        for (DynamicObject row : QueryServiceHelper.query("fah_acctrule", "id",
                new QFilter("eventrule", "=", eventRuleId).toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
