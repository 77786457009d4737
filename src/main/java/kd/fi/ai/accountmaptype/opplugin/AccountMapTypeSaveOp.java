/*
 * Save-time plugin for an account matching template whose entry rows map combinations of factor
 * values to a target account. For every operation except marknormal, the validator gives each row
 * a rowindex group, rejects repeated factor combinations and groups with no target account, and
 * drops rows whose account is empty. Inside the transaction, a save rebuilds each row's
 * bdinfoimport text and, for records already in the database, stores the abnormal-scan result;
 * marknormal clears that result instead. After the transaction, the locally cached copy of each
 * template is removed.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache4H;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.VoucherAbnormalScanUtils;

/***
 * 科目匹配模板保存操作插件
 */
public class AccountMapTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both entries and abnormalscan are added to the loaded properties because the validator
        // and the transaction steps read or write all three.
        List<String> keys = e.getFieldKeys();
        keys.add("fieldmapentry");
        keys.add("entryentity");
        keys.add("abnormalscan");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                // marknormal only clears the scan result, so its rows are not checked.
                if ( "marknormal".equals(key)) {
                    return;
                }

                templates:
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");

                    // With more than one ledger, this maps each distinct factor key to the group
                    // number given to its first row.
                    Map<String, Integer> factors = new HashMap<>(entry.size()); // 存放每行合并组的rowindex
                    // Without multiple ledgers, this holds the factor keys already seen so that a
                    // repeat can be reported.
                    Set<String> factorSet = new HashSet<>();// 每行影响因素字段合并字段是否重复

                    boolean isMulTable = false;// 是否多账簿
                    DynamicObjectCollection mulaccttable = (DynamicObjectCollection) entity.getValue("mulaccttable");
                    // A null or single-row ledger table counts as one ledger, where every factor
                    // combination must be unique. With several ledgers the same combination may
                    // repeat, up to once per ledger.
                    if (null != mulaccttable && mulaccttable.size() > 1) {
                        isMulTable = true;
                    }

                    //是否Excel导入
                    boolean isExcelImport = Objects.nonNull(this.getOption().getVariables().get("importtype"));
                    //默认提示第1行,如果是Excel导入,默认提示第5行
                    int rowIndexTip = isExcelImport ? 5 : 1;
                    // The next group number handed out in the multi-ledger case; it starts at 1.
                    int index = 1;

                    StringBuilder sbLineFactorPk = null;

                    for (DynamicObject row : entry) {
                        sbLineFactorPk = new StringBuilder();
                        // For slots 0 to 9 in turn, the key appends the field name and primary key
                        // of basefactor and then asstfactor, each followed by '+'. An empty slot or
                        // a pk of 0 adds nothing, so basefactor0 = 101 and asstfactor2 = 205 give
                        // "basefactor0=101+asstfactor2=205+".
                        for (int i = 0; i < 10; i++) {
                            DynamicObject factorDyo = row.getDynamicObject("basefactor" + i);
                            if ((factorDyo != null) && (null != factorDyo.getPkValue()) && !("0".equals(String.valueOf(factorDyo.getPkValue())))) {
                                sbLineFactorPk.append("basefactor" + i + '=').append(factorDyo.getPkValue());
                                sbLineFactorPk.append('+');
                            }
                            DynamicObject asstfactorDyo = row.getDynamicObject("asstfactor" + i);
                            if ((asstfactorDyo != null) && (null != asstfactorDyo.getPkValue()) && !("0".equals(String.valueOf(asstfactorDyo.getPkValue())))) {
                                sbLineFactorPk.append("asstfactor" + i + '=').append(asstfactorDyo.getPkValue());
                                sbLineFactorPk.append('+');
                            }
                        }
                        String lineFactorPk = sbLineFactorPk.toString();
                        // rowIndexTip is the displayed number of the current row, so the message
                        // points at the repeated row. The template is refused, and the next one is
                        // checked.
                        if (!isMulTable && factorSet.contains(lineFactorPk)) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行已存在相同的一组影响因素，请删除重复的数据。", "AccountMapTypeSaveOp_2", "fi-ai-opplugin", new Object[0]), rowIndexTip), ErrorLevel.Error);
                            continue templates;
                        }

                        // Multi-ledger example: rows keyed A, B, A get rowindex 1, 2, 1, so the
                        // two A rows form one group.
                        if (isMulTable) {
                            if (factors.containsKey(lineFactorPk)) {
                                row.set("rowindex", factors.get(lineFactorPk));
                            } else {
                                row.set("rowindex", index);
                                factors.put(lineFactorPk, index);
                                index++;
                            }
                            rowIndexTip++;
                        } else {
                            factorSet.add(lineFactorPk);
                            // Single-ledger rows get consecutive numbers from 1. For an Excel
                            // import the counter starts at 5, so the third row has rowIndexTip 7
                            // and seq 7 - 4 = 3.
                            int seq = rowIndexTip;
                            if (isExcelImport) {
                                seq -= 4;
                            }
                            row.set("rowindex", seq);
                            rowIndexTip++;
                        }
                    }

                    // Groups rows by rowindex. In the single-ledger case each group holds one row;
                    // in the multi-ledger case a group holds every row sharing a factor key.
                    Map<String, List<DynamicObject>> map = entry.stream().collect(Collectors.groupingBy(s -> s.getString("rowindex")));
                    // 增加判定条件1:分录相同影响因素及影响因素的值有多条
                    for (Map.Entry<String, List<DynamicObject>> sub : map.entrySet()) {
                        List<DynamicObject> list = sub.getValue();
                        // A group may hold at most one row per ledger, so three rows with the same
                        // factors and two ledgers fail; without multiple ledgers it holds one row.
                        if (list.size() > (isMulTable ? mulaccttable.size() : 1)) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行已存在相同的一组影响因素，请删除重复的数据。", "AccountMapTypeSaveOp_2", "fi-ai-opplugin", new Object[0]), sub.getKey()), ErrorLevel.Error);
                            continue templates;
                        }
                    }

                    // Rows with no target account are only collected here. They are removed after
                    // every group has passed, so an entity that fails keeps all its rows.
                    List<DynamicObject> revomeObject = new ArrayList<DynamicObject>(8);
                    // 增加判定条件2:分录中目标会计科目不能全部为空
                    for (Map.Entry<String, List<DynamicObject>> sub : map.entrySet()) {
                        List<DynamicObject> list = sub.getValue();
                        boolean isEmpty = true;
                        for (DynamicObject object : list) {
                            DynamicObject dyDestAccount = object.getDynamicObject("accfield");
                            if (dyDestAccount != null) {
                                isEmpty = false;
                            } else {
                                revomeObject.add(object);
                            }
                        }
                        // Each group needs at least one row with a target account; a group whose
                        // rows all lack one is reported under its rowindex.
                        if (isEmpty) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行目标会计科目不允许全部为空，请检查。", "AccountMapTypeSaveOp_0", "fi-ai-opplugin", new Object[0]), sub.getKey()), ErrorLevel.Error);
                            continue templates;
                        }
                    }
                    //移除无效的数据
                    if (!revomeObject.isEmpty()) {
                        // Removal works on the live entry collection, so the saved entity no
                        // longer contains these rows.
                        for (DynamicObject object : revomeObject) {
                            entry.remove(object);
                        }
                    }
                }
            }
        });
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String selectFields = "id,number,name";
        String operationKey = e.getOperationKey();
        if ("marknormal".equals(operationKey)) {
            // marknormal reloads the templates from the database by id, clears abnormalscan and
            // writes them back with a direct update.
            Set<Long> ids = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("ai_accountmaptype"));
            for (DynamicObject bill : bills) {
                bill.set("abnormalscan", null);
            }
            SaveServiceHelper.update(bills);
        } else {
            for (DynamicObject dyDataEntity : e.getDataEntities()) {
                DynamicObjectCollection dyFieldMapEntries = dyDataEntity.getDynamicObjectCollection("fieldmapentry");
                // Templates without field mappings or without entry rows get no bdinfoimport and
                // no abnormal scan.
                if (null == dyFieldMapEntries || dyFieldMapEntries.isEmpty()) {
                    continue;
                }

                DynamicObjectCollection dyDataMapEntries = dyDataEntity.getDynamicObjectCollection("entryentity");
                if (null == dyDataMapEntries || dyDataMapEntries.isEmpty()) {
                    continue;
                }

                // Both maps are created per template, so one template's field keys do not reach
                // the next.
                Map<String, String> fieldEntryNameMap = new HashMap<>();
                // Holds asstfactor field keys with their entityid read as a Long, used below as an
                // assistant data group id. A non-numeric entityid makes Long.valueOf throw.
                Map<String, Long> fieldAssisIDNumberMap = new HashMap<>();
                String entityId = "";
                String fieldTypeKey = "";
                // fieldEntryNameMap maps each field key to its entityid; mapping rows with a blank
                // fieldkey are skipped.
                for (DynamicObject dyFieldEntry : dyFieldMapEntries) {
                    entityId = dyFieldEntry.getString("entityid");
                    fieldTypeKey = dyFieldEntry.getString("fieldkey");
                    if (StringUtils.isEmptyEx(fieldTypeKey)) {
                        continue;
                    }
                    fieldEntryNameMap.put(fieldTypeKey, entityId);
                    if (fieldTypeKey.startsWith("asstfactor")) {
                        fieldAssisIDNumberMap.put(fieldTypeKey, Long.valueOf(entityId));
                    }
                }
                if (!fieldAssisIDNumberMap.isEmpty()) {
                    // Looks up the assistant data groups by id and replaces each matching
                    // asstfactor value with "[2]" plus the group number, so that label names the
                    // group rather than its id.
                    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_assistantdatagroup", selectFields, new QFilter[]{new QFilter("id", "in", fieldAssisIDNumberMap.values())}, null)) {
                        for (Row row : ds) {
                            String rId = row.getString("id");
                            String rName = row.getString("number");
                            for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                                // The queried id is compared as a string against the stored
                                // entityid text.
                                if (ety.getKey().startsWith("asstfactor") && rId.equals(ety.getValue())) {
                                    ety.setValue("[2]" + rName);
                                }
                            }
                        }
                    }
                }

                StringBuilder sbBdInfoImport = null;
                DynamicObject dybdData = null;
                // bdinfoimport is rebuilt for every row as comma-separated label:number pairs,
                // such as "E:N1,[2]G:N2". The label is the entityid or the "[2]" group label, and
                // the number is read from the object the row references. Pair order follows
                // HashMap iteration.
                for (DynamicObject dyDataEntry : dyDataMapEntries) {
                    sbBdInfoImport = new StringBuilder();
                    for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                        Map<String, String> dataProp = new HashMap<>();
                        if (!ety.getKey().startsWith("asstfactor")) {
                            // For ordinary base data, getBaseDataProp supplies the name of the
                            // number property. asstfactor fields and a missing entry fall back to
                            // "number".
                            dataProp = DapBuildVoucherCommonUtil.getBaseDataProp(ety.getValue());
                        }
                        String assNumber = "";
                        // The field key, with any "show" removed, is used as the row property; an
                        // empty reference contributes an empty number.
                        dybdData = dyDataEntry.getDynamicObject(ety.getKey().replace("show", ""));
                        if (null != dybdData) {
                            String number = StringUtils.isBlank(dataProp.get("number")) ? "number" : dataProp.get("number");
                            assNumber = StringUtils.isBlank(dybdData.getString(number)) ? "" : dybdData.getString(number);
                        }

                        sbBdInfoImport.append(ety.getValue());
                        sbBdInfoImport.append(':');
                        sbBdInfoImport.append(assNumber);
                        sbBdInfoImport.append(',');
                    }
                    if (sbBdInfoImport.length() > 0) {
                        // Drops the trailing comma.
                        sbBdInfoImport.deleteCharAt(sbBdInfoImport.length() - 1);
                    }
                    dyDataEntry.set("bdinfoimport", sbBdInfoImport.toString());

                }

                //检查异常点
                Object pkValue = dyDataEntity.getPkValue();
                // The abnormal scan runs only for templates already stored, so a first save leaves
                // abnormalscan unchanged.
                boolean exist = QueryServiceHelper.exists("ai_accountmaptype", pkValue);
                if (exist) {
                    String abnormalScanInfo = VoucherAbnormalScanUtils.VoucherTplAbnormalScanByAccountType(dyDataEntity);
                    // An empty scan result leaves any earlier abnormalscan value in place. A
                    // non-empty one is written identically into the Simplified Chinese,
                    // Traditional Chinese and English locales.
                    if (StringUtils.isNotEmpty(abnormalScanInfo)) {
                        LocaleString abnormalScan = new LocaleString();
                        abnormalScan.setLocaleValue_zh_CN(abnormalScanInfo);
                        abnormalScan.setLocaleValue_zh_TW(abnormalScanInfo);
                        abnormalScan.setLocaleValue_en(abnormalScanInfo);
                        dyDataEntity.set("abnormalscan", abnormalScan);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 删除本地缓存
        for (DynamicObject dynamic : e.getDataEntities()) {
            // Runs after the transaction and removes, for each template id, the entry cached under
            // the loadAccountmaptype key, so a later load does not get the copy cached before this
            // save.
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAccountmaptype", dynamic.getLong("id"));
            DapLocalCache4H.remove(cacheKey);
        }
    }

}
