/*
 * Rejects saving a mapping type group that is at level 1 or flagged issystem, so those groups
 * cannot be changed through this operation. The two checks are independent and can both report on
 * the same group. endOperationTransaction does nothing beyond what the base class does.
 */
package kd.fi.v2.fah.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业财数据映射类型分组保存操作插件
 */
public class FahValMapTypeGroupSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FahValMapTypeGroupSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded in advance so the validator can read level and issystem.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
        e.getFieldKeys().add("level");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    public static class FahValMapTypeGroupSaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // Only level 1 is rejected. A group at level 2, for example, passes this check
                // unless it is also flagged issystem.
                if (1 == entity.getDataEntity().getInt("level")) {
                    this.addErrorMessage(entity, ResManager.loadKDString("一级分组为系统预置的映射用途分类，不允许修改和保存。", "FahValMapTypeGroupSaveOp_1", "fi-ai-opplugin"));
                }
                if (entity.getDataEntity().getBoolean("issystem")) {
                    this.addErrorMessage(entity, ResManager.loadKDString("系统预置分组不能修改和保存。", "FahValMapTypeGroupSaveOp_2", "fi-ai-opplugin"));
                }
            }
        }

    }

}
