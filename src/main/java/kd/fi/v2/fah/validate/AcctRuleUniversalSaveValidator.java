/*
 * Checks before a universal rule is saved that a source bill type is chosen and that no other
 * universal rule record already uses it. Records with no bill type get an error and skip the
 * duplicate lookup.
 */
package kd.fi.v2.fah.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AcctRuleUniversalSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject srcBillType = (DynamicObject) dataEntity.getValue("srcbilltype");
            if (srcBillType == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择来源单据。",
                        "AcctRuleUniversalSaveValidator_0",
                        "fi-ai-opplugin",
                        new Object[0]));
                // There is no id to look up without a bill type, so the duplicate check is
                // skipped.
                continue;
            }

            Object billType = srcBillType.get("id");
            // The record's own primary key is excluded, so re-saving an existing record does not
            // find itself.
            QFilter qFilter = new QFilter("srcbilltype", "=", billType)
                    .and(new QFilter("id", "!=", dataEntity.getBillPkId()));
            // exists only tests whether a row is present, without loading any rows.
            boolean isExist = QueryServiceHelper.exists("fah_acctrule_universal", qFilter.toArray());
            if (isExist) {
                addErrorMessage(dataEntity, ResManager.loadKDString("选择的单据类型已存在配置记录，请重新选择。",
                        "AcctRuleUniversalSaveValidator_1",
                        "fi-ai-opplugin",
                        new Object[0]));
            }
        }
    }
}
