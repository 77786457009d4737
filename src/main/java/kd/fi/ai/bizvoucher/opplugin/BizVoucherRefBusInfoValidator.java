/*
 * Refreshes the business assist sub-entries of the selected business vouchers from their source
 * bills during operation validation. validate groups the vouchers by the value of sourcebill.id,
 * then for each group sets a sharding hint and loads one refresh row per voucher entry. Rows with
 * no source entry key get one from updateSourceEntryKey. createBizVoucherBizData then rebuilds the
 * assist rows and counts down a per-voucher counter. A voucher whose counter reaches zero is
 * passed to doUpdateBizVoucher with the current time; any other voucher gets an error message on
 * its data entity. getVchTplBizAssists supplies the assist item definitions for each bill type and
 * caches them per thread.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.DataType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistRefreshGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.v2.fah.dao.BizVoucherDao;
import kd.fi.v2.fah.dto.BizVoucherRefreshDto;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 描述 :按模板刷新凭证业务信息
 *
 */
public class BizVoucherRefBusInfoValidator extends AbstractValidator  {


    @Override
    public void validate() {
        final int dataLength = this.dataEntities.length;
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(dataLength);
        // The sourcebill.id value is used later as an entity key for EntityMetadataCache and
        // QueryServiceHelper, so each key here is a source bill type and not a bill id.
        Map<String, Set<Long>> billTypeBizVchIdMap = new HashMap<>(2);
        Map<Long, Long> bizVchIdTemplateMap = new HashMap<>(dataLength);
        List<Date> bookedDates = new ArrayList<>(dataLength);

        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynObj = entity.getDataEntity();
            final Long bizVchId = dynObj.getLong("id");
            entityMap.put(bizVchId,entity);
            bizVchIdTemplateMap.put(bizVchId, dynObj.getLong("templateid"));
            billTypeBizVchIdMap.computeIfAbsent(dynObj.getString("sourcebill.id"), k -> new HashSet<>()).add(bizVchId);
            bookedDates.add(dynObj.getDate("bookeddate"));
        }

        // The first two hints limit the sharded t_ai_bizvoucher lookup to the booked-date span of
        // the selected vouchers. For booked dates d2, d1 and d3 with d1 earliest and d3 latest,
        // the hints are Fbookeddate >= d1 and Fbookeddate <= d3.
        List<HintCondition> hints = new ArrayList<>(4);
        if (bookedDates.size() > 0){
            // get() cannot fail here because the guard ensures the list has at least one element.
            Date maxDate = bookedDates.stream().max(Date::compareTo).get();
            Date minDate = bookedDates.stream().min(Date::compareTo).get();
            hints.add(new HintCondition("Fbookeddate", FilterType.ge, minDate));
            hints.add(new HintCondition("Fbookeddate", FilterType.le, maxDate));
        }

        List<VCHTemplate> vchTemplates = DapCache.getTemplateByCacheThenSelectByIds(new ArrayList<>(bizVchIdTemplateMap.values()));
        for (Map.Entry<String, Set<Long>> entry : billTypeBizVchIdMap.entrySet()) {
            // Each source bill's hints are the date span plus its own source bill only.
            List<HintCondition> billHints = new ArrayList<>(hints);
            billHints.add(new HintCondition("fsourcebill", FilterType.eq, entry.getKey()));
            // try-with-resources keeps the sharding context set while this source bill's rows are
            // read and rewritten, and closes it before the next key.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", billHints.toArray(new HintCondition[0])).prepareShardingIndex()) {
                List<BizVoucherRefreshDto> dtoList = BizVoucherDao.getBizVoucherRefreshDtoList(entry.getValue());
                List<BizVoucherRefreshDto> notEntryKeyList = new ArrayList<>(dtoList.size());
                List<BizVoucherRefreshDto> existEntryKeyList = new ArrayList<>(dtoList.size());
                // Counts the refresh rows per voucher id. createBizVoucherBizData subtracts the
                // entries it handles, and zero means every entry of that voucher was processed.
                // For example, a voucher with three rows starts at 3; if one row's entry key
                // cannot be resolved, only 2 is subtracted and the voucher is reported as failed.
                ConcurrentMap<Long, AtomicInteger> concurrentHashMap = new ConcurrentHashMap<>();
                for (BizVoucherRefreshDto refreshDto : dtoList) {
                    concurrentHashMap.computeIfAbsent(refreshDto.getId(), k -> new AtomicInteger(0)).addAndGet(1);
                    // Rows with an empty source entry key cannot be grouped by entry, so they must
                    // be resolved first.
                    if (StringUtils.isEmpty(refreshDto.getSourceEntryKey())){
                        notEntryKeyList.add(refreshDto);
                    }else {
                        existEntryKeyList.add(refreshDto);
                    }
                }

                if (!notEntryKeyList.isEmpty()) {
                    // Only rows that got a key are returned, so unresolved rows never reach the
                    // rebuild and their voucher's counter stays above zero.
                    List<BizVoucherRefreshDto> setEntryKeyList = updateSourceEntryKey(entry.getKey(), notEntryKeyList, vchTemplates,bizVchIdTemplateMap);
                    existEntryKeyList.addAll(setEntryKeyList);
                }
                // Runs even when no row resolved, so such vouchers are reported too.
                createBizVoucherBizData(existEntryKeyList, concurrentHashMap,entityMap);
            }
        }

    }

    /**
     * Resolves which entity of a bill holds each row's source bill entry id. It probes every
     * tabled, non-link entity of the voucher's own bill type first, then the template's
     * relationship source bills in list order. The first hit sets the entry key and related entity
     * key on the row. All hits are written back in one batch of (bill type, entry key, voucher
     * entry id).
     */
    private List<BizVoucherRefreshDto> updateSourceEntryKey(String entity, List<BizVoucherRefreshDto> notEntryKeyList,
                                                            List<VCHTemplate> vchTemplates, Map<Long, Long> bizVchIdTemplateMap) {
        List<BizVoucherRefreshDto> setEntryKeyList = new ArrayList<>(notEntryKeyList.size());
        List<Object[]> dapParams = new ArrayList<>(notEntryKeyList.size());
        Map<Long, VCHTemplate> templateMap = new HashMap<>(vchTemplates.size());
        for (VCHTemplate vchTemplate : vchTemplates) {
            templateMap.put(vchTemplate.getId(),vchTemplate);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        Collection<EntityType> mainEntityTypes = mainEntityType.getAllEntities().values();
        for (BizVoucherRefreshDto refreshDto : notEntryKeyList) {
            Long id = refreshDto.getId();
            Long billEntryId = refreshDto.getSourceBillEntryId();
            boolean flag = true;
            for (EntityType entityType : mainEntityTypes) {
                // Link entries and entities without a table alias are skipped, since existData
                // needs a table name to probe.
                if (entityType instanceof LinkEntryType || StringUtils.isEmpty(entityType.getAlias())){
                    continue;
                }
                // Asks whether the entity's table, routed by its route key, has a row whose
                // primary-key column equals the source bill entry id.
                if (BizVoucherDao.existData(entityType.getAlias(), entityType.getDBRouteKey(),entityType.getPrimaryKey().getAlias(),billEntryId)) {
                    refreshDto.setSourceEntryKey(entityType.getName());
                    refreshDto.setRelEntityKey(entity);
                    setEntryKeyList.add(refreshDto);
                    dapParams.add(new Object[]{entity, entityType.getName(),refreshDto.getEntryId()});
                    flag = false;
                    break;
                }
            }
            // flag still true means no entity of the voucher's own source bill contained the entry
            // id.
            if (flag) {
                VCHTemplate vchTemplate = templateMap.get(bizVchIdTemplateMap.get(id));
                List<String> relationBills = vchTemplate.getRelationshipSourcebillcol();
                if (!relationBills.isEmpty()){
                    for (String billType : relationBills) {
                        // flag is reset for each relationship bill. A match sets it to true so
                        // that the loop over the remaining relationship bills stops.
                        flag = false;
                        MainEntityType mainRelationEntityType = EntityMetadataCache.getDataEntityType(billType);
                        Collection<EntityType> mainRelationEntityTypes = mainRelationEntityType.getAllEntities().values();
                        for (EntityType entityType : mainRelationEntityTypes) {
                            if (entityType instanceof LinkEntryType || StringUtils.isEmpty(entityType.getAlias())){
                                continue;
                            }
                            if (BizVoucherDao.existData(entityType.getAlias(), entityType.getDBRouteKey(),entityType.getPrimaryKey().getAlias(),billEntryId)) {
                                refreshDto.setSourceEntryKey(entityType.getName());
                                refreshDto.setRelEntityKey(billType);
                                setEntryKeyList.add(refreshDto);
                                dapParams.add(new Object[]{billType, entityType.getName(),refreshDto.getEntryId()});
                                flag = true;
                                break;
                            }
                        }
                        if (flag){
                            break;
                        }
                    }
                }
            }
        }
        // Nothing is written when no row could be resolved.
        if (!dapParams.isEmpty()) {
            BizVoucherDao.updateBizVchEntryInfo(dapParams);
        }
        return setEntryKeyList;
    }


    /**
     * Groups the rows first by related bill type, then by source entry key. Each group gets one
     * query of the source bill and one rewrite of the assist sub-entries for its voucher entries.
     * After all groups, vouchers whose counter reached zero are marked updated and the rest get an
     * error message.
     */
    private void createBizVoucherBizData(List<BizVoucherRefreshDto> existEntryKeyList, ConcurrentMap<Long, AtomicInteger> concurrentHashMap, Map<Long, ExtendedDataEntity> entityMap) {
        Map<String, List<BizVoucherRefreshDto>>  bizVchMap = new HashMap<>(8);
        for (BizVoucherRefreshDto bizVchRefreshDto : existEntryKeyList) {
            bizVchMap.computeIfAbsent(bizVchRefreshDto.getRelEntityKey(), k -> new ArrayList<>()).add(bizVchRefreshDto);
        }
        for (Map.Entry<String, List<BizVoucherRefreshDto>> entry : bizVchMap.entrySet()) {
            List<BizVoucherRefreshDto> entryRefreshDtoList = entry.getValue();
            Map<String, List<BizVoucherRefreshDto>>  entryBizVchMap = new HashMap<>(8);
            Map<String, Set<Long>>  entryIdMap = new HashMap<>(8);
            for (BizVoucherRefreshDto bizVchRefreshDto : entryRefreshDtoList) {
                entryBizVchMap.computeIfAbsent(bizVchRefreshDto.getSourceEntryKey(), k -> new ArrayList<>()).add(bizVchRefreshDto);
                entryIdMap.computeIfAbsent(bizVchRefreshDto.getSourceEntryKey(), k -> new HashSet<>()).add(bizVchRefreshDto.getSourceBillEntryId());
            }
            for (Map.Entry<String, List<BizVoucherRefreshDto>> buildEntry : entryBizVchMap.entrySet()) {
                // The outer map key is the related entity key set on each row, which may be a
                // relationship bill instead of the voucher's own source bill.
                String billType = entry.getKey();
                String entryKey = buildEntry.getKey();
                List<BizVoucherRefreshDto> entryValue = buildEntry.getValue();
                VchTplBizAssists vchTplBizAssists = getVchTplBizAssists(billType);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
                // Only the source entity type carries real data. The book info and source bill
                // info are empty objects and the logger label is a fixed string, just enough for
                // BizAssistRefreshGetHandle to resolve its variables.
                ISingleTaskContext taskContext = new SingleTaskContext();
                IBuildVchContext buildVchContext = new BuildVchContext();
                buildVchContext.setLogger(new BuildVchLogger("111111"));
                taskContext.setBookInfo(new AcctBookInfo());
                taskContext.setSourceBill(new SourceBillInfo());
                taskContext.setBuildVchContext(buildVchContext);
                taskContext.setSrcEntityType(mainEntityType);
                BizAssistRefreshGetHandle refreshGetHandle = new BizAssistRefreshGetHandle(taskContext, vchTplBizAssists);
                List<IVariableMode> handleVars = refreshGetHandle.getVars();
                Set<String> fieldSet = new HashSet<>(handleVars.size());
                // Source bill field variables contribute their full property path and other
                // variables their variable name, so the query selects every field the handle
                // needs.
                for (IVariableMode mode : handleVars) {
                    if (mode instanceof SourceBillFieldMode){
                        SourceBillFieldMode billFieldMode = (SourceBillFieldMode)mode;
                        fieldSet.add(billFieldMode.getFullPropName());
                    }else {
                        fieldSet.add(mode.getVar());
                    }
                }
                List<Long> ids = new ArrayList<>(entryValue.size());
                Map<Long, Set<Long>> bizVoucherEntryMap =  new HashMap<>(8);
                Map<Long, Set<Long>> billEntryVchIdMap =  new HashMap<>(8);
                for (BizVoucherRefreshDto refreshDto : entryValue) {
                    ids.add(refreshDto.getSourceBillEntryId());
                    // voucher id maps to its entry ids in this group and drives the counter
                    // decrement. Source bill entry id maps to the voucher entry ids that reference
                    // it, because several voucher entries can share one source entry.
                    bizVoucherEntryMap.computeIfAbsent(refreshDto.getId(), k -> new HashSet<>()).add(refreshDto.getEntryId());
                    billEntryVchIdMap.computeIfAbsent(refreshDto.getSourceBillEntryId(), k -> new HashSet<>()).add(refreshDto.getEntryId());
                }
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                EntityType type = allEntities.get(entryKey);
                // The query path of the primary key depends on the entity level. A header uses the
                // key name alone, and an entry is qualified by its name. A sub-entry named
                // subentryentity under entryentity with key id becomes
                // entryentity.subentryentity.id.
                String primaryKey = type.getPrimaryKey().getName();
                if (type instanceof SubEntryType) {
                    primaryKey = type.getParent().getName() + "." + type.getName() + "." + type.getPrimaryKey().getName();
                } else if (type instanceof EntryType) {
                    primaryKey = type.getName() + "." + type.getPrimaryKey().getName();
                }
                // The key is added to the selected fields so each returned row can be matched back
                // to its source entry id.
                fieldSet.add(primaryKey);
                DynamicObjectCollection bills = QueryServiceHelper.query(billType, String.join(",", fieldSet), new QFilter[]{new QFilter(primaryKey, "in", ids)});
                Map<String, DynamicProperty> fldProperties = refreshGetHandle.getDynamicPropertys(bills.getDynamicObjectType());

                List<Object[]> params = new ArrayList<>(entryValue.size());
                Set<Long> bizEntryIds = new HashSet<>(entryValue.size());
                // A query may return several rows for one entry id, so only the first row per id
                // is used and duplicates are skipped.
                Set<Long> repeatEntryIds = new HashSet<>(bills.size());
                for (DynamicObject dynamicObject : bills) {
                    Long id = dynamicObject.getLong(primaryKey);
                    if (repeatEntryIds.contains(id)){
                        continue;
                    }
                    repeatEntryIds.add(id);
                    BizAssitEntry bizAssitEntry = refreshGetHandle.GetVchFldValue(fldProperties, dynamicObject, null);
                    Set<Long> entryIds = billEntryVchIdMap.get(id);
                    bizEntryIds.addAll(entryIds);
                    for (Long entryId : entryIds) {
                        List<BizAssit> bizAssits = bizAssitEntry.getBizAssits();
                        // Each voucher entry referencing this source entry gets one new sub-entry
                        // per assist item, with ids drawn in one block sized to the item count.
                        // For example, two voucher entries and three assist items give six rows.
                        long[] taskBatchEnIds = DB.genLongIds("t_ai_bizvouchersubentry", bizAssits.size());
                        int i = 0;
                        for (BizAssit bizAssit : bizAssits) {
                            params.add(new Object[]{entryId, taskBatchEnIds[i], 0, bizAssit.getAsstype(), bizAssit.getAssval()});
                            i++;
                        }
                    }
                }
                // The affected voucher entry ids and the new rows go to doDeleteAndInsert
                // together, once per group.
                BizVoucherDao.doDeleteAndInsert(bizEntryIds, params);
                // The decrement uses the entries handed to this group, not the rows the query
                // actually returned.
                for (Map.Entry<Long, Set<Long>> conEntry : bizVoucherEntryMap.entrySet()) {
                    AtomicInteger atomicInteger = concurrentHashMap.get(conEntry.getKey());
                    atomicInteger.addAndGet(-conEntry.getValue().size());
                    concurrentHashMap.put(conEntry.getKey(), atomicInteger);
                }
            }
        }

        // The counter map holds only this source bill's vouchers, because validate calls this
        // method once per sourcebill.id key.
        List<Object[]> bizVoucherList =  new ArrayList<>(concurrentHashMap.size());
        Date date = new Date();
        for (Map.Entry<Long, AtomicInteger> entry : concurrentHashMap.entrySet()) {

            if (0 == entry.getValue().get()){
                bizVoucherList.add(new Object[]{date, entry.getKey()});
            }else {
                ExtendedDataEntity dataEntity = entityMap.get(entry.getKey());
                // The message is localized through ResManager under the key
                // BizVoucherRefBusInfoValidator_1.
                String msg = ResManager.loadKDString("刷新业务维度失败。", "BizVoucherRefBusInfoValidator_1", "fi-ai-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }

        // Each parameter pair is the current time and a voucher id. The call is made even when the
        // list is empty.
        BizVoucherDao.doUpdateBizVoucher(bizVoucherList);

    }



    /**
     * Builds the assist item mapping from the enabled standard event of the bill type and keeps it
     * in ThreadCache as a JSON string under billtype-getVchTplBizAssists. Only entry rows whose
     * billno equals the bill type and that have an assist type are used. The item number comes
     * from valuesource.id for base data, from assistanttype.number for assistant types, and is
     * left unset otherwise. The JSON is deserialized on every call, so each caller gets its own
     * instance.
     */
    private VchTplBizAssists getVchTplBizAssists(String billtype) {
        String vchTplBizAssistsstr = (String) ThreadCache.get(billtype + "-getVchTplBizAssists", () -> {
            // 加上缓存
            VchTplBizAssists vchTplBizAssists = new VchTplBizAssists();
            DynamicObject standardevent = BusinessDataServiceHelper.loadSingleFromCache("ai_standardevent",
                    new QFilter("billtype.fbasedataid", "=", billtype).and(new QFilter("enable", "=", '1')).toArray());
            if (standardevent != null) {
                // 获取业务辅助项
                DynamicObjectCollection entrys = standardevent.getDynamicObjectCollection("entryentity");
                for (DynamicObject subentry : entrys) {
                    String entrybilltype = subentry.getString("billno");
                    if (billtype.equals(entrybilltype)) {
                        VchTplAcctItemMap item = new VchTplAcctItemMap();
                        DynamicObject assttype = subentry.getDynamicObject("asstacttypeid");
                        // Rows without an assist type carry no item class, so they are skipped.
                        if (null == assttype) {
                            continue;
                        }
                        item.setItemClass(assttype.getPkValue().toString());
                        item.setItemName(assttype.getString("name"));
                        String datatype = assttype.getString("datatype");
                        item.setItemType(datatype);
                        if (DataType.BASEDATA.getValue().equals(datatype)) {
                            item.setItemNumber(assttype.getString("valuesource.id"));
                        } else if (DataType.ASSISTANT.getValue().equals(datatype)) {
                            item.setItemNumber(assttype.getString("assistanttype.number"));
                        }
                        item.setExp(subentry.getString("exp"));
                        item.setSourceFieldKey(subentry.getString("field"));
                        vchTplBizAssists.getItemClassMaps().add(item);
                    }
                }
            }
            return SerializationUtils.toJsonString(vchTplBizAssists);
        });
        // An empty cached string falls back to an empty assist set.
        if (StringUtils.isNotEmpty(vchTplBizAssistsstr)) {
            return SerializationUtils.fromJsonString(vchTplBizAssistsstr, VchTplBizAssists.class);
        }
        return new VchTplBizAssists();
    }


}
