/*
 * Reference checks for the event configuration data: whether a business class, a business type, an
 * event line type, an accounting purpose or an accounting rule is still used and so may not be
 * deleted; and the account books already set under accounting purposes.
 */
package kd.fi.v2.fah.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventUtil {

    private static final String EVT_GEN_RULE = "fah_evt_gen_rule";

    /**
     * 业务大类是否被引用：事件规则的业务大类，或属于它的业务小类。
     */
    public static boolean evtClassIsQuote(Long eventClassId) {
        return QueryServiceHelper.exists(EVT_GEN_RULE, new QFilter("eventclass", "=", eventClassId).toArray())
            || QueryServiceHelper.exists("fah_evt_type", new QFilter("eventclass", "=", eventClassId).toArray());
    }

    /**
     * 业务小类是否被事件规则引用。
     */
    public static boolean evtTypeIsQuote(Long eventTypeId) {
        return QueryServiceHelper.exists(EVT_GEN_RULE, new QFilter("eventtype", "=", eventTypeId).toArray());
    }

    /**
     * 事件行类型是否被引用：事件规则分录行、业务维度组合、条件设置。
     */
    public static boolean lineTypeIsQuote(Long lineTypeId) {
        return QueryServiceHelper.exists(EVT_GEN_RULE, new QFilter("evtrule_line.entry_linetype", "=", lineTypeId).toArray())
            || QueryServiceHelper.exists("fah_biz_dimgrp", new QFilter("evtlinetype.fbasedataid", "=", lineTypeId).toArray())
            || QueryServiceHelper.exists("fah_mulcondition", new QFilter("evtlinetype.fbasedataid", "=", lineTypeId).toArray());
    }

    /** 核算目的是否被核算规则的核算目的分组引用 */
    public static boolean accountPurposeIsQuote(Long purposeId) {
        return QueryServiceHelper.exists("fah_evt_acctgroup", new QFilter("acctpurpose", "=", purposeId).toArray());
    }

    /** 核算规则是否被子分类账引用 */
    public static boolean acctRuleIsQuote(Long acctRuleId) {
        return QueryServiceHelper.exists("fah_subledger", new QFilter("acctrule", "=", acctRuleId).toArray());
    }

    /**
     * The books among bookIds that another accounting purpose (id other than excludePurposeId)
     * already holds: book number → that purpose's name, in purpose number order. Empty when none.
     */
    public static Map<String, String> getAcctBookNumbers(Set<Long> bookIds, long excludePurposeId) {
        Map<String, String> numbers = new LinkedHashMap<>(8);
        // 未选账簿的行（id 为 0）不参与校验
        Set<Long> ids = new HashSet<>(bookIds);
        ids.remove(null);
        ids.remove(0L);
        if (ids.isEmpty()) {
            return numbers;
        }
        QFilter filter = new QFilter("entryentity.accountbook", "in", ids).and(new QFilter("id", "!=", excludePurposeId));
        for (DynamicObject row : QueryServiceHelper.query("fah_evt_accountpurpose",
                "name,entryentity.accountbook.number booknumber", filter.toArray(), "number")) {
            numbers.putIfAbsent(row.getString("booknumber"), row.getString("name"));
        }
        return numbers;
    }
}
