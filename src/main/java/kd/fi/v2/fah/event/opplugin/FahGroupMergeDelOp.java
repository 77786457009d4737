/*
 * Restricts deletion by requesting issystem and registering the system-data delete validator. No
 * other check is added here.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;

/**
 * 删除操作插件：系统预置数据不允许删除
 */
public class FahGroupMergeDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The field is added before the base method runs, so it is already in the list whatever
        // the base does.
        e.getFieldKeys().add("issystem");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahSystemDeleteValidator());
    }
}
