/*
 * Checks and cascades the deletion of a mapping structure definition. The platform's base data
 * delete validators are replaced by FahSystemDeleteValidator and by a check that rejects any
 * structure still referenced by a data mapping through its struc field. After the delete
 * transaction ends, the structure's child rows in fah_flex_struc are deleted by parentid.
 */
package kd.fi.v2.fah.validate;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;

public class FahValMapStrucDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // The default base data delete checks are dropped, so only the two validators added next
        // apply.
        validators.removeIf(validator -> validator instanceof BaseDataDeleteValidator);
        e.getValidators().add(new FahSystemDeleteValidator());
        e.getValidators().add(new FahValMapStrucDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded in advance so the validators can read id and issystem from each
        // entity.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Set<Long> deleteIdSet = new HashSet<>(4);
        for (DynamicObject deleteDate : e.getDataEntities()) {
            // The cast relies on the structure's primary key being a Long.
            deleteIdSet.add((Long) deleteDate.getPkValue());
        }
        // Child rows point back to the deleted structures through parentid.
        DeleteServiceHelper.delete("fah_flex_struc", new QFilter[]{new QFilter("parentid", "in", deleteIdSet)});
    }

    public static class FahValMapStrucDeleteValidator extends AbstractValidator {


        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                Long id = (Long) entity.getValue("id");
                // queryOne fetches only the number of one referencing mapping. Even when several
                // mappings use this structure, only one of them is named, and a null result means
                // none reference it.
                DynamicObject fahValueSetType = QueryServiceHelper.queryOne("fah_valmap_typenew", "number", new QFilter[]{new QFilter("struc.id", "=", id)});
                if (fahValueSetType != null) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("该映射结构定义被业财数据映射“%1$s”引用，不允许删除。", "FahValMapStrucDeleteOp_1", "fi-ai-opplugin"), fahValueSetType.getString("number")));
                }
            }
        }

    }


}
