/*
 * Rejects deleting a mapping type group that is at level 1, is marked issystem, or still has data
 * mappings assigned to it. The platform's own delete validators stay in place, and this validator
 * is added alongside them. The three checks are independent, so a single group can collect up to
 * three errors at once. endOperationTransaction only calls the base class, so no related rows are
 * removed.
 */
package kd.fi.v2.fah.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahValMapTypeGroupDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FahValMapTypeGroupDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
        // level and issystem must be loaded here because the validator reads them with getInt and
        // getBoolean.
        e.getFieldKeys().add("level");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    public static class FahValMapTypeGroupDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // Only level 1 fails this check, and a group at any other level passes it.
                if (1 == entity.getDataEntity().getInt("level")) {
                    this.addErrorMessage(entity, ResManager.loadKDString("一级分组为系统预置的映射用途分类，不允许删除。", "FahValMapTypeGroupDeleteOp_3", "fi-ai-opplugin"));
                }
                if (entity.getDataEntity().getBoolean("issystem")) {
                    this.addErrorMessage(entity, ResManager.loadKDString("系统预置分组不能删除。", "FahValMapTypeGroupDeleteOp_1", "fi-ai-opplugin"));
                }
                long groupId = entity.getDataEntity().getLong("id");
                // This is only an existence check: a single data mapping whose group field equals
                // this id is enough to block the delete.
                if (QueryServiceHelper.exists("fah_valmap_typenew", new QFilter("group", "=", groupId).toArray())) {
                    this.addErrorMessage(entity, ResManager.loadKDString("该分组下已维护业财数据映射，不能删除。", "FahValMapTypeGroupDeleteOp_2", "fi-ai-opplugin"));
                }
            }
        }

    }

}
