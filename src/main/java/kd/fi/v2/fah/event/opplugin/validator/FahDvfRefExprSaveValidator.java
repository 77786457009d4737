/*
 * Checks two independent points on each record before save. The record's source bill type must
 * have an access registration, and any stored cfgjson configuration must carry a custom value.
 * Both checks always run, so one record may receive two messages.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dto.FahRegBillDTO;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahDvfRefExprSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject srcBill = dataEntity.getDynamicObject("srcbilltype");
            // A record with no source bill type skips the registration check and gets no error
            // from it.
            if (srcBill != null) {
                String srcBillNumber = srcBill.getString("number");
                // Each record makes its own single-item query, looking up the registration by the
                // bill type's number. An empty result counts as unregistered, and the message
                // shows the bill's name.
                List<FahRegBillDTO> fahRegBillDTOS = FahRegBillDao.batchQueryRegBillByBillType(Collections.singletonList(srcBillNumber));
                if (fahRegBillDTOS.isEmpty()) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("来源单据“%1$s”未进行接入注册。", "FahDvfRefExprSaveValidator_0", "fi-ai-opplugin"), srcBill.getString("name")));
                }
            }
            String cfgJson = dataEntity.getString("cfgjson");
            // A blank cfgjson passes. Non-blank JSON is parsed into EvtReferenceFieldDto, and a
            // null result or an empty custom value is rejected.
            if (StringUtils.isNotBlank(cfgJson)) {
                EvtReferenceFieldDto dto = FahSerializeHelper.fromJsonString(cfgJson, EvtReferenceFieldDto.class);
                if (dto == null || StringUtils.isEmpty(dto.getCustomValue())) {
                    addErrorMessage(entity, ResManager.loadKDString("请按要求填写“自定义取值”。", "FahDvfRefExprSaveValidator_1", "fi-ai-opplugin"));
                }
            }
        }
    }

}
