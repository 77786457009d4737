/*
 * Handles deleting accounting purposes: the platform's base data delete validator is replaced by a
 * nested validator that rejects each entity whose primary key EventUtil reports as referenced.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.fi.v2.fah.util.EventUtil;

/**
 * 核算目的删除后台事件
 *
 */
public class FahAccountPurposeDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // Removing the standard validator means the reference check below is the only delete check
        // this plugin adds.
        validators.removeIf(validator -> validator instanceof BaseDataDeleteValidator);
        //添加自己的删除验证
        e.getValidators().add(new FahAccountPurposeDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //添加需要校验的字段
        e.getFieldKeys().add("id");
    }

    public static class FahAccountPurposeDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            //校验核算目的
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // An error stops only that entity; others in the same delete still proceed.
                if (EventUtil.accountPurposeIsQuote((Long) entity.getBillPkId())) {
                    this.addErrorMessage(entity, ResManager.loadKDString("该核算目的被引用，不允许删除。","FahAccountPurposeDeleteOp_1","fi-ai-opplugin"));
                }
            }
        }
    }
}
