/*
 * Hooks the business-voucher save check into the save operation.
 */
package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 描述 : 业务凭证保存
 */
public class BizVoucherSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizVoucherSaveValidator());
    }
}
