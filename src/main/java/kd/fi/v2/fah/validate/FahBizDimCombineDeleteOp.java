/*
 * Deletes business dimension combinations. It replaces the platform's base-data delete validator
 * with its own reference check and loads id and issysreserved for that check. After the delete
 * transaction it removes data tied to the deleted ids. The nested validator rejects system-preset
 * combinations and those referenced by event rules. The cleanup deletes fah_biz_dimgrp_en rows by
 * fid, then group data through the DAO, then fah_biz_dimgroup rows by dimgrpid.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.LinkedList;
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
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;

/**
 * 
 * 功能描述：
 * 业务维度组合删除操作插件
 *
 */
public class FahBizDimCombineDeleteOp extends AbstractOperationServicePlugIn {

    private final FahBizDimComDao instance = DaoFactory.getInstance(FahBizDimComDao.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // Every BaseDataDeleteValidator instance is removed, so FahValMapDeleteValidator and the
        // remaining validators decide whether deletion goes ahead.
        validators.removeIf(v -> v instanceof BaseDataDeleteValidator);
        e.getValidators().add(new FahValMapDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be loaded because the nested validator reads id and issysreserved from
        // each entity.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issysreserved");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 收集待删除的业务维度组合ID
        Set<Long> deleteIdSet = new HashSet<>(8);
        for (DynamicObject deleteDate : args.getDataEntities()) {
            // Primary keys are cast to Long, so the entities must use Long keys; repeated ids
            // collapse in the set.
            deleteIdSet.add((Long)deleteDate.getPkValue());
        }
        // 删除关联的分录及分组数据
        DeleteServiceHelper.delete("fah_biz_dimgrp_en", new QFilter[] {new QFilter("fid", "in", deleteIdSet)});
        instance.deleteGroupDataByDimGrpId(deleteIdSet);
        DeleteServiceHelper.delete("fah_biz_dimgroup",
            new QFilter[] {new QFilter("dimgrpid", "in", deleteIdSet)});
    }

    /**
     * 业务维度组合删除校验
     */
    public static class FahValMapDeleteValidator extends AbstractValidator {
        private final FahBizDimComDao instance = DaoFactory.getInstance(FahBizDimComDao.class);

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // 检查引用，需要明确告诉用户哪些引用了之后不能删除
            for (ExtendedDataEntity entity : entities) {
                // References are looked up before the preset check, so the lookup also runs for
                // preset rows that are then skipped.
                List<String[]> quoteEventRuleArray = instance.getQuoteEventRuleValueById(
                    (Long)entity.getValue("id"));
                if ((Boolean)entity.getValue("issysreserved")) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                            "该业务维度组合为系统预置，不允许删除。","FahBizDimCombineDeleteOp_1", "fi-ai-opplugin",
                            new Object[] {})));
                    // A preset combination gets only the preset message and never the reference
                    // message.
                    continue;
                }

                List<String> message = new LinkedList<>();
                for (String[] valueArr : quoteEventRuleArray) {
                    // The first two elements of each array are joined with a full-width comma. All
                    // references are then joined with commas into a single error message.
                    message.add(valueArr[0] + "，" + valueArr[1]);
                }
                if (!message.isEmpty()) {
                    this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString(
                            "事件规则“%1$s”引用了该业务维度组合，不允许删除。",
                            "FahBizDimCombineDeleteOp_2",
                            "fi-ai-opplugin",
                            new Object[] {}),
                        String.join(",", message)));
                }
            }
        }
    }
}
