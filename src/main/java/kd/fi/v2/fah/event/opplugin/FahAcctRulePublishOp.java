/*
 * Registers the accounting-rule publish checks on the publish operation of fah_acctrule.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.v2.fah.event.opplugin.validator.FahAcctRulePublishValidator;

/**
 * 核算规则——发布操作插件
 */
public class FahAcctRulePublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahAcctRulePublishValidator());
    }
}
