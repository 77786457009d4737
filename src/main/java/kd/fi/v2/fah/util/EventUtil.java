/*
 * Reference checks for the event configuration data: whether a business class, a business type or
 * an event line type is still used and so may not be deleted.
 */
package kd.fi.v2.fah.util;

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
}
