/*
 * Validates the enable operation on access-registration records. The ids of the selected rows go
 * to the DAO, which returns source bill numbers. A row whose source bill is in that set is
 * rejected. Any other row is rejected only if it is already enabled.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.event.FahRegBillDao;

/**
 * 启用校验：相同来源单据的注册单只能选其一
 */
public class FahRegBillEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("srcbilltype");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahRegBillEnableValidator());
    }

    static class FahRegBillEnableValidator extends AbstractValidator {

        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // All selected ids go into a single DAO call, so the lookup runs once per operation
            // rather than once per row.
            List<Object> ids = Arrays.stream(entities).map(e -> e.getValue("id")).collect(Collectors.toList());
            // 查询与传入的数据是同一来源单据
            Set<String> enableRegBill = FahRegBillDao.getOtherEnableRegBill(ids);
            for (ExtendedDataEntity entity : entities) {
                // 来源单据类型
                DynamicObject srcBill = (DynamicObject) entity.getValue("srcbilltype");
                // A row in the returned set gets only this error, because continue skips the
                // already-enabled check. For example, a row on bill X, with X in the set, gets
                // this message even if its enable is "1".
                if (enableRegBill.contains(srcBill.getString("number"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”已存在启用的接入注册，不能再启用。", "FahRegBillEnableOp_1", "fi-ai-opplugin"), srcBill.getString("name")));
                    continue;
                }
                // 若已启用，无需再启用
                if ("1".equals(entity.getValue("enable"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”已启用。", "FahRegBillEnableOp_0", "fi-ai-opplugin"), srcBill.getString("name")));
                }
            }
        }
    }

}
