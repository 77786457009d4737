/*
 * Deletes account rules. It replaces the platform's base data delete check with a preset data
 * check and a check that the rule is not referenced by a subledger. When the transaction ends, it
 * deletes the account groups, public info, account lines and extension field values whose rule id
 * is among the deleted ids. id and issystem are loaded for these steps.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;
import kd.fi.v2.fah.util.EventUtil;

/**
 * 核算规则——删除操作插件
 */
public class FahAcctRuleDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // 移除平台基础资料删除校验，改用系统预置数据删除校验
        int index = 0;
        for (AbstractValidator validator : validators) {
            if (validator instanceof BaseDataDeleteValidator) {
                break;
            }
            index += 1;
        }
        // The removal happens before the two adds, so the new validators are appended after the
        // remaining platform checks.
        validators.remove(index);
        e.getValidators().add(new FahSystemDeleteValidator());
        e.getValidators().add(new FahAcctRuleDeleteValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 删除关联的表数据
        Set<Long> acctRuleIds = new HashSet<>();
        // A set, so each in filter gets every id once.
        Arrays.stream(e.getDataEntities()).forEach(v -> acctRuleIds.add(v.getLong("id")));
        // All four deletes use the same id set. fah_dyn_extfld_val links rows to rules through
        // ruleId rather than acctrule.
        DeleteServiceHelper.delete("fah_evt_acctgroup", new QFilter[]{new QFilter("acctrule", "in", acctRuleIds)});
        DeleteServiceHelper.delete("fah_evt_acctpublicinfo", new QFilter[]{new QFilter("acctrule", "in", acctRuleIds)});
        DeleteServiceHelper.delete("fah_evt_acctline", new QFilter[]{new QFilter("acctrule", "in", acctRuleIds)});
        DeleteServiceHelper.delete("fah_dyn_extfld_val", new QFilter[]{new QFilter("ruleId", "in", acctRuleIds)});
    }

    public static class FahAcctRuleDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // 1.是否被子分类账引用
                if (EventUtil.acctRuleIsQuote((Long) entity.getBillPkId())) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("该核算规则被子分类账引用，不允许删除。", "FahAcctRuleDeleteOp_1", "fi-ai-opplugin", new Object[0])));
                }
            }
        }
    }

}
