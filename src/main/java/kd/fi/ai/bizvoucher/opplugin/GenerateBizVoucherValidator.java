/*
 * Checks each selected business-voucher record before generating vouchers. Records are deleted
 * when their ledger voucher no longer exists or their business voucher already has entry rows. The
 * remaining records are grouped by bill type and template and passed to genBizVoucher. Failures
 * from that step are reported as error messages on the matching record.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * @Description 生成没有分录的业务凭证
 */

public class GenerateBizVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {

        int length = dataEntities.length;
        Map<String, ExtendedDataEntity> entityMap = new HashMap<>(length);
        Map<String, Set<Long>> billTypAndBillids = new HashMap<>(2);
        // Both maps are keyed by record id, so a later lookup by v.getLong("id") returns that
        // record's own ledger voucher id and business voucher id.
        Map<Long, Long> billToVoucherID = new HashMap<>(length);
        Map<Long, Long> billToBizVoucherID = new HashMap<>(length);

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject v = entity.getDataEntity();

            billToVoucherID.put(v.getLong("id"), v.getLong("voucherid"));
            billToBizVoucherID.put(v.getLong("id"), v.getLong("bizvoucherid"));

        }

        Collection<Long> glIDs = billToVoucherID.values();

        // Only ledger vouchers that still exist are returned, so an id missing from existVIds
        // marks a record whose voucher was removed.
        DataSet ds = QueryServiceHelper.queryDataSet("GenerateBizVoucherValidator", "gl_voucher", "id,bookeddate", new QFilter[]{new QFilter("id","in",glIDs)}, null, -1);

        Set<Object> existVIds = new HashSet<>(glIDs.size());
        List<Date> bookedDates = new ArrayList<>(glIDs.size());
        for (Row r : ds) {
            existVIds.add(r.get("id"));
            bookedDates.add(r.getDate("bookeddate"));
        }
        ds.close();
         Set<Long> hasEntry;
        // The min and max booked dates of the found ledger vouchers bound Fbookeddate on
        // t_ai_bizvoucher, so the entry check goes only to the shards covering that range.
        // Try-with-resources closes the hint right after the query. With no ledger voucher found
        // there is no range, and the query runs without a hint.
        if (bookedDates.size() > 0) {

            Date maxDate = bookedDates.stream().max(Date::compareTo).get();
            Date minDate = bookedDates.stream().min(Date::compareTo).get();
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition("Fbookeddate", FilterType.ge, minDate), new HintCondition("Fbookeddate", FilterType.le, maxDate)).prepareShardingIndex()) {
                hasEntry = hasEntryBizVoucherIds(billToBizVoucherID.values());
            }
        } else {
            hasEntry = hasEntryBizVoucherIds(billToBizVoucherID.values());
        }


        // Collects ids of records to delete: a record whose ledger voucher is gone, or whose
        // business voucher already has entries because vouchers were generated for it earlier.
        Set<Long> invalidIDs=new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject v = entity.getDataEntity();

            if(!existVIds.contains(billToVoucherID.get(v.getLong("id")))){
                //凭证已经不存在，删除业务凭证
                invalidIDs.add(v.getLong("id"));
            }else {
                //有分录，已经执行过生成凭证
                if(hasEntry.contains(billToBizVoucherID.get(v.getLong("id")))){
                    invalidIDs.add(v.getLong("id"));
                }else {
                    // Bill type A with template 7 gives the key "A&7", which genBizVoucher splits
                    // back into entity name and template id. entityMap is keyed by that key and the
                    // source bill id, so errors returned by source bill pk find the record of
                    // their group.
                    String key = v.getString("billtype.id") + "&" + v.getString("vchtemplateid");
                    Set<Long> billIds = billTypAndBillids.computeIfAbsent(key, c -> new HashSet<>());
                    billIds.add(v.getLong("sourcebillid"));
                    entityMap.put(key + "&" + v.getLong("sourcebillid"), entity);
                }
            }
        }

        if(!invalidIDs.isEmpty()){
            DeleteServiceHelper.delete(dataEntities[0].getDataEntity().getDataEntityType(), invalidIDs.toArray());
        }

        for (Map.Entry<String, Set<Long>> entry : billTypAndBillids.entrySet()) {
            genBizVoucher(entry, entityMap);
        }
    }


    /**
     * Runs generatevoucher on all source bills of one group. The tempId option maps one bill id
     * from the group to a list holding the template id, serialized as JSON. On failure, each
     * message goes to the record of this group whose source bill id equals the message's pk value.
     */
    private void genBizVoucher(Map.Entry<String, Set<Long>> entry, Map<String, ExtendedDataEntity> entityMap) {
        String key = entry.getKey();
        String entityName = key.split("&")[0];
        String vchtemplateid = key.split("&")[1];
        Set<Long> billIds = entry.getValue();

        OperateOption operateOption = OperateOption.create();
        Map<Object, List<Object>> map = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        ids.add(vchtemplateid);
        Object id = billIds.iterator().next();
        map.put(id, ids);
        operateOption.setVariableValue("tempId", SerializationUtils.toJsonString(map));
        operateOption.setVariableValue("BuildVoucherType", "1");
        operateOption.setVariableValue("buildBizvoucherFromMidle", "true");

        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", entityName, billIds.toArray(), operateOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                Long sourceId = (Long) info.getPkValue();
                addErrorMessage(entityMap.get(key + "&" + sourceId), info.getMessage());
            }
        }
    }



    /**
     * Returns the given business voucher ids that have at least one t_ai_bizvoucherentry row,
     * using an EXISTS subquery on the ai route. Ids without entries are left out.
     */
    private Set<Long> hasEntryBizVoucherIds(Collection<Long> bizVoucherIdList) {
        Set<Long> normalIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fid as id from t_ai_bizvoucher as b where ")
                .appendIn(" b.fid", new ArrayList<Object>(bizVoucherIdList))
                .append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");

        try (DataSet qd = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
            for (Row row : qd) {
                normalIds.add(row.getLong("id"));
            }
        }
        return normalIds;
    }
}
