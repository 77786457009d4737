/*
 * Handles two operations on base-data mappings inside the transaction. For marknormal it reloads
 * the selected mappings and clears their abnormal-scan text. For save it rebuilds each entry row's
 * bdinfoimport text, pairing every mapped field's target entity with the number of that row's
 * value. For mappings already stored, it also records the abnormal-scan result. The cashflow save
 * validator is registered alongside.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.datamapping.validate.BaseDataMappingCashflowSaveValidator;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.VoucherAbnormalScanUtils;

public class BaseDataMappingSaveOp extends AbstractOperationServicePlugIn {

    private static final String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
    private static final String SELECT_FIELDS = "id,number";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // abnormalscan is added so it is loaded and can be set or cleared in
        // beginOperationTransaction.
        List<String> keys = e.getFieldKeys();
        keys.add("abnormalscan");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BaseDataMappingCashflowSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey= e.getOperationKey();
        if("marknormal".equals(operationKey)){
            // The mappings are reloaded by id and written back with update after abnormalscan is
            // set to null, instead of changing the objects the operation holds.
            Set<Long> ids = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("ai_basedatamapping"));
            for (DynamicObject bill : bills) {
                bill.set("abnormalscan", null);
            }
            SaveServiceHelper.update(bills);
        }else if("save".equals(operationKey)){
            DynamicObject[] dynamicObjects = e.getDataEntities();

            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection filedcollection = dynamicObject.getDynamicObjectCollection("fieldmapentry");
                DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // A mapping needs both field definitions and entry rows; otherwise its entry rows
                // keep their existing bdinfoimport.
                if(null == filedcollection || filedcollection.isEmpty() || null == entryCollection || entryCollection.isEmpty()){
                    continue;
                }
                Map<String,String> entryFieldMap = new HashMap<>(filedcollection.size());
                Map<String,Long> assisFieldMap = new HashMap<>(16);
                String entityId = null;
                String fieldTypeKey = null;
                // entryFieldMap maps each field key to its entity id, skipping rows that lack
                // either. Rows whose datatype is "1" (assistant data) also go into assisFieldMap,
                // so their entity id must parse as a long.
                for(DynamicObject filedDynamic : filedcollection){
                    entityId = filedDynamic.getString("entityid");
                    fieldTypeKey = filedDynamic.getString("fieldkey");
                    if(StringUtils.isEmptyEx(entityId) || StringUtils.isEmptyEx(fieldTypeKey)){
                        continue;
                    }
                    entryFieldMap.put(fieldTypeKey, entityId);
                    //辅助资料
                    if("1".equals(filedDynamic.getString("datatype"))){
                        assisFieldMap.put(fieldTypeKey,Long.valueOf(entityId));
                    }
                }

                // For assistant data the entity id is a group id. Each returned
                // bos_assistantdatagroup row rewrites every assistsouce-prefixed key holding that
                // id to "[2]" plus the group number; for example, group id 5 with number G becomes
                // "[2]G". The DataSet is closed in finally.
                if(!assisFieldMap.isEmpty()){
                    DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), BOS_ASSISTANTDATAGROUP, SELECT_FIELDS,
                            new QFilter[]{new QFilter("id", "in", assisFieldMap.values())},null);
                    try{
                        for(Row row : ds){
                            String rId = row.getString("id");
                            String rName = row.getString("number");
                            for(Map.Entry<String, String> ety : entryFieldMap.entrySet()) {
                                if (ety.getKey().startsWith("assistsouce") && rId.equals(ety.getValue())) {
                                    ety.setValue("[2]" + rName);
                                }
                            }
                        }
                    }finally{
                        if(ds != null){
                            ds.close();
                        }
                    }
                }

                StringBuffer bdInfoImport = null;
                DynamicObject dybdData = null;
                // Each entry row gets a fresh buffer of value:number pairs joined by commas, in
                // entryFieldMap's iteration order. An unset field or blank number adds an empty
                // number. For example, values E1 and [2]G with numbers 001 and none give
                // "E1:001,[2]G:", and the trailing comma is then dropped.
                for (DynamicObject entryObject : entryCollection) {
                    bdInfoImport = new StringBuffer();
                    for(Map.Entry<String, String> ety : entryFieldMap.entrySet()){
                        String assNumber = "";
                        dybdData = entryObject.getDynamicObject(ety.getKey());
                        if(null != dybdData){
                            assNumber = StringUtils.isBlank(dybdData.getString("number")) ? "" : dybdData.getString("number");
                        }

                        bdInfoImport.append(ety.getValue());
                        bdInfoImport.append(':');
                        bdInfoImport.append(assNumber);
                        bdInfoImport.append(',');
                    }
                    if(bdInfoImport.length() >0){
                        bdInfoImport.deleteCharAt(bdInfoImport.length() -1);
                    }
                    entryObject.set("bdinfoimport", bdInfoImport.toString());
                }

            }

            // The scan runs only for mappings already stored in ai_basedatamapping, so a new
            // mapping keeps its abnormalscan as it is. An empty scan result also leaves the field
            // unchanged. Otherwise the same text is set for the zh_CN, zh_TW and en locales.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object pkValue = dynamicObject.getPkValue();
                boolean exist = QueryServiceHelper.exists("ai_basedatamapping", pkValue);
                if(exist){
                    String abnormalScanInfo = VoucherAbnormalScanUtils.VoucherTplAbnormalScanByDataMapping(dynamicObject);
                    if (StringUtils.isNotEmpty(abnormalScanInfo)) {
                        LocaleString abnormalScan = new LocaleString();
                        abnormalScan.setLocaleValue_zh_CN(abnormalScanInfo);
                        abnormalScan.setLocaleValue_zh_TW(abnormalScanInfo);
                        abnormalScan.setLocaleValue_en(abnormalScanInfo);
                        dynamicObject.set("abnormalscan", abnormalScan);
                    }
                }

            }


        }

    }

}
