/*
 * Data access for the configuration around event rules: the value settings (fah_dyn_extfld_val) of
 * an owner rule, and the dynamic extension field configs (fah_dyn_extfld_cfg) keyed by source page
 * and number.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FahEventRuleCfgDAO {

    private static final String DYN_EXTFLD_VAL = "fah_dyn_extfld_val";
    private static final String DYN_EXTFLD_CFG = "fah_dyn_extfld_cfg";

    /**
     * 删除规则（事件规则或条件设置）的全部取值设置
     */
    public static void deleteDynExtFieldValueSet(long ownerId) {
        DeleteServiceHelper.delete(DYN_EXTFLD_VAL, new QFilter[] {new QFilter("ruleId", "=", ownerId)});
    }

    /**
     * 是否存在其他（主键不同的）来源页面、编码相同的动态扩展字段配置
     */
    public static boolean isExistsSameDynExtFldCfg(long id, String sourcePage, String number) {
        return QueryServiceHelper.exists(DYN_EXTFLD_CFG, samePageAndNumber(sourcePage, number)
                .and(new QFilter("id", "!=", id)).toArray());
    }

    /**
     * 删除来源页面、编码相同的动态扩展字段配置
     */
    public static void deleteDynExtFldCfg(String sourcePage, String number) {
        DeleteServiceHelper.delete(DYN_EXTFLD_CFG, samePageAndNumber(sourcePage, number).toArray());
    }

    private static QFilter samePageAndNumber(String sourcePage, String number) {
        return new QFilter("sourcepage", "=", sourcePage).and(new QFilter("number", "=", number));
    }
}
