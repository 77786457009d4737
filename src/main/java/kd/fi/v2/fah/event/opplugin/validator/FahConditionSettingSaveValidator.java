/*
 * Checks each condition-setting record before save and adds every failure to that record as an
 * error, without stopping at the first one. Preset records are rejected at once. Other records
 * have their code and name, source bill and entry, usage, and target-field settings checked in
 * turn.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class FahConditionSettingSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            // Preset records get only this one message, because continue skips every later check
            // for them.
            if (entity.getBoolean("issystem")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不能修改和保存。", "FahConditionSettingSaveValidator_1", "fi-ai-opplugin"));
                continue;
            }
            String name = entity.getString("name");
            String number = entity.getString("number");
            // A missing code or name does not end the checks, so one record can collect several
            // messages from the checks below.
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码和名称不能为空。", "FahConditionSettingSaveValidator_2", "fi-ai-opplugin"));
            }
            // 来源单据：值为字符串时直接取用，否则取 srcbill_id
            String srcBillType = entity.get("srcbill") instanceof String ? (String) entity.get("srcbill") : entity.getString("srcbill_id");
            String srcBillEntry = entity.getString("srcentry");
            if (StringUtils.isEmpty(srcBillType) || StringUtils.isEmpty(srcBillEntry)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("来源单据、单据分录不可为空。", "FahConditionSettingSaveValidator_3", "fi-ai-opplugin"));
            }
            String usageCode = entity.getString("usage");
            FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
            if (null == usageEnum){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择用途。", "FahConditionSettingSaveValidator_4", "fi-ai-opplugin"));
            }
            try {
                // Every usage except DISPATCH_SCHEME gets the target-field check. This includes an
                // unparsed usage, where usageEnum is null, so such a record gets both the usage
                // error and any field error.
                if (usageEnum != FahMulConditionUsageEnum.DISPATCH_SCHEME){
                    FahConditionSettingUtil.checkAndGetTargetFieldInfo(entity);
                }
                
            } catch (KDBizException e) {
                // A KDBizException from the field check becomes a validation message with its own
                // text, so it does not abort the whole validation.
                this.addErrorMessage(dataEntity, e.getMessage());
            }
            
        }
    }
}
