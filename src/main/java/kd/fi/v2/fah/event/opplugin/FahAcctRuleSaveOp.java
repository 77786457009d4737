/*
 * Registers the accounting-rule save checks on the save operation of fah_acctrule.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.v2.fah.event.opplugin.validator.FahAcctRuleSaveValidator;

/**
 * 核算规则——保存操作插件
 */
public class FahAcctRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahAcctRuleSaveValidator());
    }
}
