/*
 * Validates deletion of access-registration records in two passes. The first pass rejects
 * system-preset and still-enabled rows and gathers the source bill numbers of the rest. The second
 * pass asks the DAO which of those numbers already have event rules or dispatch rules, and rejects
 * every row whose source bill matches. When no row survives the first pass, the DAO is never
 * called.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.event.FahRegBillDao;

/**
 * @description:接入注册删除插件操作
 */
public class FahRegBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These three fields are exactly what the validator below reads from each row.
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("issystem");
        e.getFieldKeys().add("srcbilltype");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahRegBillDeleteValidator());
    }

    public static class FahRegBillDeleteValidator extends AbstractValidator {

        public void validate() {
            // 待判断是否存在事件规则的来源单据类型
            Set<String> disableSrcBills = new HashSet<>();
            for (ExtendedDataEntity entity : this.getDataEntities()) {
                // 来源单据类型
                DynamicObject srcBill = (DynamicObject) entity.getValue("srcbilltype");
                if (Boolean.TRUE.equals(entity.getValue("issystem"))) {
                    // 系统预置单据不允许删除
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”是系统预置数据，不能删除。", "FahRegBillDeleteOp_2", "fi-ai-opplugin"), srcBill.getString("name")));
                    continue;
                }
                // 若没有禁用，不允许删除
                if ("1".equals(entity.getValue("enable"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”已启用，不能删除。", "FahRegBillDeleteOp_0", "fi-ai-opplugin"), srcBill.getString("name")));
                    continue;
                }
                // A set is used, so several rows on the same source bill add only one number to
                // the DAO query.
                disableSrcBills.add(srcBill.getString("number"));
            }
            if (disableSrcBills.isEmpty()) {
                return;
            }
            Set<String> hasGenOrDispatchRule = FahRegBillDao.hasGenOrDispatchRule(disableSrcBills);
            if (hasGenOrDispatchRule.isEmpty()) {
                return;
            }
            // This pass walks every row again and matches by source bill number. For example, if
            // rows A and B both point to bill X and X has a rule, both rows get the rule error.
            for (ExtendedDataEntity entity : this.getDataEntities()) {
                DynamicObject srcBill = (DynamicObject) entity.getValue("srcbilltype");
                if (hasGenOrDispatchRule.contains(srcBill.getString("number"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”已创建事件规则或事件分流规则，不能删除。", "FahRegBillDeleteOp_1", "fi-ai-opplugin"), srcBill.getString("name")));
                }
            }
        }
    }
}
