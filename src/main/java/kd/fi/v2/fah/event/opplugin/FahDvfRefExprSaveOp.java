/*
 * Before the save transaction commits, each row's reference-field JSON is parsed into a DTO and
 * used to rewrite the matching dynamic extension-field value records. Records with the DTO's id
 * are deleted, then new ones are inserted with the reference-field extract type and the DTO's
 * custom expression. The validator is registered in onAddValidators, which the operation runs
 * before beginOperationTransaction.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.event.opplugin.validator.FahDvfRefExprSaveValidator;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * @description:引用字段表达式保存操作插件
 */
public class FahDvfRefExprSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahDvfRefExprSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null array means there is nothing to persist. An empty array falls through and calls
        // saveDynCfg with an empty list.
        if (dataEntities == null) {
            return;
        }
        List<EvtReferenceFieldDto> dtos = new ArrayList<>(dataEntities.length);
        // 保存表达式
        for (DynamicObject dataEntity : dataEntities) {
            String cfgJson = dataEntity.getString("cfgjson");
            // Rows with a blank cfgjson produce no DTO, so with three rows where one is blank,
            // only two records are rewritten.
            if (StringUtils.isNotBlank(cfgJson)) {
                dtos.add(FahSerializeHelper.fromJsonString(cfgJson, EvtReferenceFieldDto.class));
            }
        }
        saveDynCfg(dtos);
    }

    protected static void saveDynCfg(List<EvtReferenceFieldDto> dtos) {
        List<Long> cfgIds = new ArrayList<>(dtos.size());
        List<DynamicObject> cfgs = new ArrayList<>(dtos.size());
        for (EvtReferenceFieldDto dto : dtos) {
            // The same DTO id fills the primary key, branchid and the delete filter, so each DTO
            // maps one-to-one onto the record it replaces.
            cfgIds.add(Long.valueOf(dto.getDynExtFldValSetId()));
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fah_dyn_extfld_val");
            obj.set("id", dto.getDynExtFldValSetId());
            obj.set("branchid", dto.getDynExtFldValSetId());
            obj.set("getvaluetype", String.valueOf(ExtractTypeEnum.REFERENCE_FIELD.getCode()));
            obj.set("expressionvalue", dto.getCustomValue());
            cfgs.add(obj);
        }
        // Deleting before saving makes the insert act as an overwrite of any existing record with
        // the same id.
        DeleteServiceHelper.delete("fah_dyn_extfld_val", new QFilter[]{new QFilter("id", "in", cfgIds.toArray())});
        SaveServiceHelper.save(cfgs.toArray(new DynamicObject[0]));
    }

}
