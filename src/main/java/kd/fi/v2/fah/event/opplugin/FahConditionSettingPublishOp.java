/*
 * Publish operation of the multi-dimension condition settings: registers the publish validator,
 * which checks the condition rows and the value settings of every branch.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.v2.fah.event.opplugin.validator.FahConditionSettingPublishValidator;

/**
 * @Description 多维条件设置发布服务端入口
 */
public class FahConditionSettingPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahConditionSettingPublishValidator());
    }
}
