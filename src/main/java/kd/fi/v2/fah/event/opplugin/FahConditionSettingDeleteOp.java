/*
 * Deletes condition settings. The validator rejects preset records and records that are still
 * referenced. At the start of the delete transaction, the multi-condition rows and extension field
 * values keyed by the deleted ids are removed first. usage, srcbill and issystem are loaded
 * because the validator reads them.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class FahConditionSettingDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahConditionSettingDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("usage");
        e.getFieldKeys().add("srcbill");
        e.getFieldKeys().add("issystem");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Sized to the record count, with one id per record.
        List<Long> pks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pks.add(dataEntity.getLong("id"));
        }
        // Skipped when no records arrive, which keeps an empty IN list out of the SQL.
        if (pks.size() > 0) {
            // 删除多条件数据
            SqlBuilder sql = new SqlBuilder();
            // appendIn turns the id array into an IN clause on fid; the statement runs on the
            // FAHCommonConstant.AI route through DB.execute.
            sql.appendIn("delete from t_fah_MulCondition_Out where fid ", pks.toArray());
            DB.execute(FAHCommonConstant.AI, sql);

            // 删除关联的扩展字段值数据
            DeleteServiceHelper.delete("fah_dyn_extfld_val", new QFilter[]{new QFilter("ruleId", "in", pks)});
        }
    }

    protected static class FahConditionSettingDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject entity = dataEntity.getDataEntity();
                // 系统预置的数据不允许删除
                if (entity.getBoolean("issystem")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不能删除。", "FahConditionSettingDeleteOp_1", "fi-ai-opplugin", new Object[0]));
                }
                // 已被引用时不能删除
                long pkId = entity.getLong("id");
                String usage = entity.getString("usage");
                // queryReferenceForAll receives the id, the usage and the source bill id and
                // returns message text; an empty result adds no error.
                String msg = FahConditionSettingUtil.queryReferenceForAll(pkId, usage, entity.getString("srcbill.id"));
                if (StringUtils.isNotEmpty(msg)) {
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
