/*
 * Trims the number and voucherfield values of every record before the save transaction runs, so
 * the stored values carry no leading or trailing whitespace.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 核算扩展字段——保存操作插件
 *
 */
public class FahAcctExtendFieldSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        this.trimFldNumber(entities);
    }

    private void trimFldNumber(DynamicObject[] entities) {
        // A null array is skipped. Each entity is changed in place, so the trimmed values are the
        // ones that get saved.
        if (entities == null) {
            return;
        }
        for (DynamicObject entity : entities) {
            String number = entity.getString("number");
            entity.set("number", StringUtils.trim(number));
            String vchFld = entity.getString("voucherfield");
            entity.set("voucherfield", StringUtils.trim(vchFld));
        }
    }
}
