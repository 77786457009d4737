/*
 * Hooks the business-info refresh validator into the operation and makes the fields it reads load
 * along with the selected vouchers.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/****************************************************
 * 描述 : 刷新凭证业务信息
 ****************************************************/
public class BizVoucherRefBusinessInfoOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 把校验需要的值先加进去。
        List<String> keys = e.getFieldKeys();
        // validate reads exactly these three properties from each data entity.
        keys.add("sourcebill.id");
        keys.add("templateid");
        keys.add("bookeddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizVoucherRefBusInfoValidator());
    }


}
