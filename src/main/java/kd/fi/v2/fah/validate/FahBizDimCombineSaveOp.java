/*
 * Blocks saving a business dimension combination when one of its event line types is already used
 * by another combination. The validator goes through every entity in the batch. It collects each
 * selected line type's id together with its name, its number and the entity that chose it, and it
 * also collects the ids of the entities themselves. It then makes one call to FahBizDimComDao with
 * both sets and raises an error on every entity that chose a line type id the call returns.
 */
package kd.fi.v2.fah.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;

/**
 * description: 业务维度组合保存校验
 **/
public class FahBizDimCombineSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The platform runs this validator before the save goes ahead, and each error it adds is
        // attached to a specific entity.
        e.getValidators().add(new FahBizDimDupUseEvtLineTypeValidator());
    }

    public static class FahBizDimDupUseEvtLineTypeValidator extends AbstractValidator {

        /**
         * The DAO is fetched once for each validator instance and then used for the single lookup
         * in validate.
         */
        private final FahBizDimComDao instance = DaoFactory.getInstance(FahBizDimComDao.class);

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // 事件行类型id->(name, number)
            Map<Long, PairTuple<String,String>> lineTypeId2Name = new HashMap<>(8);
            // Every entity of the batch that picks a line type is kept, so each one gets the error.
            Map<Long, Set<ExtendedDataEntity>> lineTypeId2DataEntity = new HashMap<>(8);
            // The ids of the combinations being saved are passed to the lookup together with the
            // line type ids.
            List<Long> grpIds = new ArrayList<>(entities.length);
            for (ExtendedDataEntity entity : entities) {
                DynamicObject dataEntity = entity.getDataEntity();
                grpIds.add(dataEntity.getLong("id"));
                DynamicObjectCollection evtLineType = dataEntity.getDynamicObjectCollection("evtlinetype");
                for (DynamicObject evtLineTypeItem : evtLineType) {
                    DynamicObject obj = evtLineTypeItem.getDynamicObject("fbasedataid");
                    // The map is keyed by id, so a line type that appears twice in one entity's
                    // entries ends up as a single entry.
                    lineTypeId2Name.put(obj.getLong("id"), new PairTuple<>(obj.getString("name"),obj.getString("number")));
                    lineTypeId2DataEntity.computeIfAbsent(obj.getLong("id"), k -> new LinkedHashSet<>()).add(entity);
                }
            }
            // The lookup is one call for the whole batch, and line types that are not returned
            // produce no error.
            Set<Long> quoEventLineType = instance.getQuoEventLineType(lineTypeId2Name.keySet(), grpIds);
            for (Long ltId : quoEventLineType) {
                PairTuple<String, String> numName = lineTypeId2Name.get(ltId);
                // The name fills the first placeholder and the number fills the second, giving
                // text such as "“Sales（S01）”".
                for (ExtendedDataEntity entity : lineTypeId2DataEntity.get(ltId)) {
                    this.addErrorMessage(entity,String.format( ResManager.loadKDString("事件行类型“%1$s（%2$s）”已被其他业务维度组合使用，请重新选择。","FahBizDimCombineSaveOp_0", "fi-ai-opplugin"),numName.getKey(),numName.getValue()));
                }
            }

        }
    }
}
