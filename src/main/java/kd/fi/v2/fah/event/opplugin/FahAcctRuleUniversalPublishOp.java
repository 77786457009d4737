/*
 * Publishes account rules. It runs the save checks and then the publish checks. When the
 * transaction ends, it rebuilds each record's rule from its cfgjson text and passes it to
 * saveAndPublish with true. The validators are added in that order, so publish checks come after
 * the save checks.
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
import kd.fi.v2.fah.validate.AcctRuleUniversalPublishValidator;
import kd.fi.v2.fah.validate.AcctRuleUniversalSaveValidator;

/**
 * 核算规则 - 发布操作插件
 *
 */
public class FahAcctRuleUniversalPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AcctRuleUniversalSaveValidator());
        e.getValidators().add(new AcctRuleUniversalPublishValidator());
    }


    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        if (null == entities) {
            return;
        }

        for (DynamicObject entity : entities) {
            // Records whose cfgjson is empty, or whose text deserializes to null, are skipped
            // without an error, so only the rest are published.
            String ruleJsonString = entity.getString("cfgjson");
            if (StringUtils.isNotEmpty(ruleJsonString)) {
                FahAcctRuleUniversalDTO ruleDto = FahSerializeHelper.fromJsonString(ruleJsonString, FahAcctRuleUniversalDTO.class);
                if (null != ruleDto) {
                    // The true flag is the only difference from the save operation, which sends
                    // false for the same kind of DTO.
                    FahAcctRuleUniversalDao.saveAndPublish(ruleDto, true);
                }

            }
        }
    }

}
