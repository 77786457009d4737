/*
 * Saves account rules. It validates them with the shared save validator, then reads each record's
 * cfgjson after the transaction ends, turns it into a FahAcctRuleUniversalDTO and hands it to
 * saveAndPublish with false, so the rule is stored without being published.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.v2.fah.validate.AcctRuleUniversalSaveValidator;

/**
 * 核算规则--保存操作插件
 *
 */
public class FahAcctRuleUniversalSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AcctRuleUniversalSaveValidator());
    }


    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (null == entities) {
            return;
        }

        for (DynamicObject entity : entities) {
            // cfgjson carries the whole rule; an empty value means nothing is written for that
            // record.
            String ruleJsonString = entity.getString("cfgjson");
            if (StringUtils.isNotEmpty(ruleJsonString)) {
                FahAcctRuleUniversalDTO ruleDto = FahSerializeHelper.fromJsonString(ruleJsonString, FahAcctRuleUniversalDTO.class);
                // A null result from deserialization is skipped quietly, so no error reaches the
                // user for that record.
                if (null != ruleDto) {
                    FahAcctRuleUniversalDao.saveAndPublish(ruleDto, false);
                }
            }
        }
    }

}
