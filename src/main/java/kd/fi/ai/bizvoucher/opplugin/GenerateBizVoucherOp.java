/*
 * Hooks the generation of business vouchers without entries into the generate operation.
 */
package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 描述 : 生成没有分录的业务凭证
 */
public class GenerateBizVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new GenerateBizVoucherValidator());
    }
}
