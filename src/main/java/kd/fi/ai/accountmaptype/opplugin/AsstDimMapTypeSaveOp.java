/*
 * Save-time plugin for a multi-dimensional matching template. Except for marknormal, the validator
 * builds a key for each entry row from the ids of its basefactor and asstfactor fields, and
 * rejects rows whose combination repeats or is empty. In the transaction, marknormal clears the
 * stored abnormal-scan result, while save rescans templates already in the database and stores a
 * non-empty result. After the transaction, two cached entries per template id are removed.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.VoucherAbnormalScanUtils;

/***
 * 多维匹配模板保存操作插件
 */
public class AsstDimMapTypeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Together with endfix, these build paths such as "basefactor0.id" and "asstfactor0.id" that
     * read the referenced id in each factor slot.
     */
    public static final String prefix = "basefactor";
    public static final String prefix2 = "asstfactor";
    public static final String endfix = ".id";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
                // marknormal skips every entity here, and entities with no rows or no field
                // mappings are not checked.
                templates:
                for (ExtendedDataEntity entity : getDataEntities()) {
                    String key = getOperateKey();
                    if ( "marknormal".equals(key)) {
                        continue;
                    }
                    DynamicObject dyo = entity.getDataEntity();
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    // The number of field mapping rows sets how many slots of each kind are read.
                    // For example, 3 mappings read basefactor0 to basefactor2 and asstfactor0 to
                    // asstfactor2.
                    int fieldmapentry = dyo.getDynamicObjectCollection("fieldmapentry").size();
                    if (CollectionUtils.isEmpty(entry) || fieldmapentry <= 0) {
                        continue;
                    }
                    Set<String> rowInfoSet = new HashSet<>(entry.size());
                    for (int i = 0; i < entry.size(); i++) {
                        // The key is all non-null basefactor ids followed by all non-null
                        // asstfactor ids, each after its field name, such as "basefactor1=101".
                        StringBuilder sbLineFactorPk = new StringBuilder();
                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix + j + endfix) != null) {
                                sbLineFactorPk.append(prefix + j + '=').append(entry.get(i).get(prefix + j + endfix));
                            }
                        }

                        for (int j = 0; j < fieldmapentry; j++) {
                            if (entry.get(i).get(prefix2 + j + endfix) != null) {
                                sbLineFactorPk.append(prefix2 + j + '=').append(entry.get(i).get(prefix2 + j + endfix));
                            }
                        }

                        String lineFactorPk = sbLineFactorPk.toString();

                        // A repeated key is reported with its 1-based row number, and the next
                        // template is checked.
                        if (rowInfoSet.contains(lineFactorPk)) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行影响因素组合已存在。", "AsstDimMapTypeSaveOp_0", "fi-ai-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            continue templates;
                        }
                        // A row with no factor ids at all gives an empty key and is rejected as
                        // invalid data.
                        if (StringUtils.isEmptyEx(lineFactorPk)) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行存在无影响因素的无效数据。", "AsstDimMapTypeSaveOp_1", "fi-ai-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            continue templates;
                        }
                        rowInfoSet.add(lineFactorPk);
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ( "marknormal".equals(operationKey)) {
            // Reloads the templates by id, clears abnormalscan and saves them with a direct
            // update.
            Set<Long> ids = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(),EntityMetadataCache.getDataEntityType("ai_asstdimmaptype"));
            for(DynamicObject bill:bills){
                bill.set("abnormalscan",null);
            }
            SaveServiceHelper.update(bills);
        }else if("save".equals(operationKey)){
            // Only the save operation rescans; other operation keys do nothing in this step.
            for (DynamicObject dyDataEntity : e.getDataEntities()) {
                //检查异常点
                Object pkValue = dyDataEntity.getPkValue();
                // New templates are not scanned. An empty scan result leaves abnormalscan
                // unchanged, and a non-empty one is copied into all three locales.
                boolean exist = QueryServiceHelper.exists("ai_asstdimmaptype", pkValue);
                if (exist) {
                    String abnormalScanInfo = VoucherAbnormalScanUtils.VoucherTplAbnormalScanByAsstDimMapType(dyDataEntity);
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
        // After the transaction, two cached entries are dropped for each template id: one under
        // loadAsstdimmaptype_dap and one under loadAsstdimmaptype, both with the same prefix.
        super.endOperationTransaction(e);
        // 删除本地缓存
        for (DynamicObject dynamic : e.getDataEntities()) {
            // 清除dap的缓存
            LocalCacheKey cacheKeyDap = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAsstdimmaptype_dap", dynamic.getLong("id"));
            DapLocalCache4H.remove(cacheKeyDap);
            // 清除模板缓存
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAsstdimmaptype", dynamic.getLong("id"));
            DapLocalCache4H.remove(cacheKey);
        }
    }

}
