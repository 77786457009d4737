/*
 * Saves multi-dimension condition settings on the server side. Before the transaction, each
 * record's target entry rows are rebuilt from its header option fields, according to its usage
 * code. Inside the transaction, each record's status is set to "A" and its stored value settings
 * are replaced. The dispatch-scheme usage goes through EventDispatchSchemeUtils with the
 * EVT_RULE_DATA option variable. Every other usage deletes the old settings and inserts the ones
 * selected from cfgjson. A usage code that matches no enum value aborts the whole operation before
 * anything is written.
 */
package kd.fi.v2.fah.event.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.event.opplugin.validator.FahConditionSettingSaveValidator;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description 多维条件设置保存服务端入口
 */
public class FahConditionSettingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before both transaction hooks below, so entities that fail it never
        // reach the entry rebuild or the value-setting writes.
        e.getValidators().add(new FahConditionSettingSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These header fields must be loaded here so that setTargetEntityData can read the option,
        // base-data and usage fields in the later hooks.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("usage");
        e.getFieldKeys().add("issystem");
        e.getFieldKeys().add("targetfieldoptions");
        e.getFieldKeys().add("billfieldoptions");
        e.getFieldKeys().add("evtlinetype");
        e.getFieldKeys().add("asstacttype");
        e.getFieldKeys().add("cashflowasstacttype");
        //分录
        e.getFieldKeys().add("targetentity.id");
        e.getFieldKeys().add("targetentity.seq");
        e.getFieldKeys().add("targetentity.outputtargetentity");
        e.getFieldKeys().add("targetentity.targetfield");
        e.getFieldKeys().add("targetentity.asstacttypeid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 整理分录数据
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            String usageCode = entity.getString("usage");
            FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
            // A missing or unknown usage code throws KDBizException, which stops the operation for
            // the whole batch rather than skipping the one record.
            if (null == usageEnum) {
                throw new KDBizException("not found usageEnum:" + usageCode);
            }
            // The rows are regenerated before the transaction starts, so the rebuilt entry is the
            // one the save persists.
            setTargetEntityData(entity, usageEnum);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        if (null == entities) {
            return;
        }

        // 保存对应字段值设置配置
        for (DynamicObject entity : entities) {
            // Every saved record is forced to status "A", whatever its previous status was.
            entity.set("status", "A");
            FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(entity.getString("usage"));
            if(FahMulConditionUsageEnum.DISPATCH_SCHEME == usageEnum){
                long id = entity.getLong("id");
                // Old value settings for this id are cleared before any new write, and this
                // happens even when EVT_RULE_DATA is absent or empty, which leaves the scheme with
                // no value settings.
                EventDispatchSchemeUtils.clearOldDataOfValueSettingById(id);
                // The dispatch-scheme setting data arrives through an operation option variable,
                // not through the entity, so callers must set it for it to be saved.
                if (getOption().containsVariable("EVT_RULE_DATA")) {
                    String evtRuleData = getOption().getVariableValue("EVT_RULE_DATA");
                    if(StringUtils.isNotEmpty(evtRuleData)){
                        EventDispatchSchemeUtils.saveDispatchSchemeOfValueSetting(entity , evtRuleData);
                    }
                }
            }else{
                // 清除之前的配置
                FahEventRuleCfgDAO.deleteDynExtFieldValueSet(entity.getLong("id"));

                // 新增配置
                Set<DynamicExtractFieldValueSetData> allCfgSet = getAllCfgSet(entity);
                // Always runs after the delete; an empty set from getAllCfgSet therefore leaves
                // the record with no value settings at all.
                ExtractFieldUtils.saveExtractFieldValueSet(allCfgSet);
            }
        }
    }

    /**
     * 整理分录数据
     * @param entity
     * @param usageEnum
     */
    protected void setTargetEntityData(DynamicObject entity, FahMulConditionUsageEnum usageEnum) {
        // The entry is always rebuilt from the header fields, so any rows edited directly are
        // discarded on save.
        DynamicObjectCollection targetEntity = entity.getDynamicObjectCollection("targetentity");
        // 每次都先把分录全部删除，再重新生成
        targetEntity.clear();

        // Usages without a case, such as DISPATCH_SCHEME, fall to default and keep the now-empty
        // entry.
        switch (usageEnum) {
            // 账务规则
            case ACCOUNT_RULE:
                String targetFieldOptions = entity.getString("targetfieldoptions");
                if (StringUtils.isNotEmpty(targetFieldOptions)) {
                    // Each comma-separated number is looked up with findByNumber. Unknown numbers
                    // return null and are dropped.
                    String[] options = targetFieldOptions.split(",");
                    List<FahTargetFieldEnum> targetFieldEnumList = new ArrayList<>(4);
                    Set<FahTargetFieldEnum> targetFieldEnumSet = new HashSet<>(4);
                    for (String option : options) {
                        FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.findByNumber(option);
                        if (null != targetFieldEnum) {
                            targetFieldEnumSet.add(targetFieldEnum);
                        }
                    }
                    targetFieldEnumList.addAll(targetFieldEnumSet);
                    // The set removes repeats and the sort by code gives a stable row order. For
                    // example, "b,a,b" where a has code 1 and b has code 2 yields two rows, a then
                    // b.
                    targetFieldEnumList.sort(Comparator.comparingInt(FahTargetFieldEnum::getCode));
                    for (FahTargetFieldEnum targetFieldEnum : targetFieldEnumList) {
                        DynamicObject row = targetEntity.addNew();
                        row.set("outputtargetentity", "fah_acctrule");
                        row.set("targetfield", targetFieldEnum.getNumber());
                    }
                }

                // Assist accounting type rows follow the target field rows. Each row stores the
                // ASSTACCTTYPE number and keeps the type id in asstacttypeid.
                List<Long> asstActTypeIdList = getBaseDataIdList(entity, "asstacttype");
                for (Long asstActTypeId : asstActTypeIdList) {
                    DynamicObject row = targetEntity.addNew();
                    row.set("outputtargetentity", "fah_acctrule");
                    row.set("targetfield", FahTargetFieldEnum.ASSTACCTTYPE.getNumber());
                    row.set("asstacttypeid", asstActTypeId);
                }
                // Cash-flow assist types get their own rows, marked with CASHITEM_ASSTACCTTYPE so
                // they stay distinct from ordinary assist types that have the same id.
                List<Long> cashflowAsstActTypeIdList = getBaseDataIdList(entity, "cashflowasstacttype");
                for (Long cashflowAsstActTypeId : cashflowAsstActTypeIdList) {
                    DynamicObject row = targetEntity.addNew();
                    row.set("outputtargetentity", "fah_acctrule");
                    row.set("targetfield", FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE.getNumber());
                    row.set("asstacttypeid", cashflowAsstActTypeId);
                }
                break;
            // 反向添加辅助核算
            case REVERSE_ADD_ASST:
                // Builds the same assist rows as ACCOUNT_RULE but adds no target field option
                // rows.
                List<Long> asstActTypeIdList2 = getBaseDataIdList(entity, "asstacttype");
                for (Long asstActTypeId : asstActTypeIdList2) {
                    DynamicObject row = targetEntity.addNew();
                    row.set("outputtargetentity", "fah_acctrule");
                    row.set("targetfield", FahTargetFieldEnum.ASSTACCTTYPE.getNumber());
                    row.set("asstacttypeid", asstActTypeId);
                }
                List<Long> cashflowAsstActTypeIdList2 = getBaseDataIdList(entity, "cashflowasstacttype");
                for (Long cashflowAsstActTypeId : cashflowAsstActTypeIdList2) {
                    DynamicObject row = targetEntity.addNew();
                    row.set("outputtargetentity", "fah_acctrule");
                    row.set("targetfield", FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE.getNumber());
                    row.set("asstacttypeid", cashflowAsstActTypeId);
                }
                break;
            // 单据字段条件
            case BILL_FIELD:
                String billFieldOptions = entity.getString("billfieldoptions");
                if (StringUtils.isNotEmpty(billFieldOptions)) {
                    // Empty pieces from input such as "b,,a,b" are skipped, repeats are removed,
                    // and the rest is sorted as strings, giving rows "a" then "b".
                    String[] options = billFieldOptions.split(",");
                    List<String> billFieldList = new ArrayList<>(4);
                    Set<String> billFieldSet = new HashSet<>(4);
                    for (String option : options) {
                        if (StringUtils.isNotEmpty(option)) {
                            billFieldSet.add(option);
                        }
                    }
                    billFieldList.addAll(billFieldSet);
                    billFieldList.sort(String::compareTo);
                    for (String billField : billFieldList) {
                        DynamicObject row = targetEntity.addNew();
                        row.set("outputtargetentity", "fah_acctrule");
                        row.set("targetfield", billField);
                    }
                }
                break;
            // 业务事件分录条件
            case EVT_LINE_CONDITION:
                // Event line conditions point at fah_evt_gen_rule instead of fah_acctrule, and the
                // line type id is stored in the asstacttypeid column.
                List<Long> evtLineTypeIdList = getBaseDataIdList(entity, "evtlinetype");
                for (Long evtLineTypeId : evtLineTypeIdList) {
                    DynamicObject row = targetEntity.addNew();
                    row.set("outputtargetentity", "fah_evt_gen_rule");
                    row.set("targetfield", FahTargetFieldEnum.EVT_LINE_CONDITION.getNumber());
                    row.set("asstacttypeid", evtLineTypeId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取基础资料字段的ID
     * @param entity
     * @param fieldNum
     * @return
     */
    protected List<Long> getBaseDataIdList(DynamicObject entity, String fieldNum){
        // The result is an empty list when the field holds neither a collection nor a Long array,
        // for example when it is null.
        List<Long> baseDataIdList = new ArrayList<>(4);
        // A multi-select base-data field is held as rows, and each row carries the selected id in
        // fbasedataid_id.
        if (entity.get(fieldNum) instanceof DynamicObjectCollection) {
            DynamicObjectCollection baseDataList = entity.getDynamicObjectCollection(fieldNum);
            for (DynamicObject baseData : baseDataList) {
                baseDataIdList.add(baseData.getLong("fbasedataid_id"));
            }
        } else if (entity.get(fieldNum) instanceof Long[]) {
            Long[] baseDataIdArr = (Long[]) entity.get(fieldNum);
            // An already resolved Long array is copied element by element, in order.
            baseDataIdList.addAll(Arrays.asList(baseDataIdArr));
        }
        return baseDataIdList;
    }

    /**
     * 获取有效的动态取值设置
     * @param entity
     * @return
     */
    protected Set<DynamicExtractFieldValueSetData> getAllCfgSet(DynamicObject entity) {
        Set<DynamicExtractFieldValueSetData> allCfgSet = new HashSet<>(8);

        String allTargetFieldCfgMapStr = entity.getString("cfgjson");
        // A blank cfgjson yields an empty set.
        if (StringUtils.isNotEmpty(allTargetFieldCfgMapStr)) {
            // 取值方案分支ID -> 各目标字段的取值设置
            Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap =
                    JSON.parseObject(allTargetFieldCfgMapStr,
                            new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSetData>>>() {
                            });

            // 所有取值方案法分支的ID
            Set<Long> branchIdSet = new HashSet<>(8);
            // 默认取值方案
            long defaultBranchId = entity.getLong("headvaluesetting");
            // An id of 0 means no default scheme was chosen, so it is not collected.
            if (0 != defaultBranchId) {
                branchIdSet.add(defaultBranchId);
            }
            // 其他取值方案
            DynamicObjectCollection rows = entity.getDynamicObjectCollection("entryentity");
            // Each entry row may name its own value scheme. Ids repeated across rows or shared
            // with the header are kept once by the set.
            for (DynamicObject row : rows) {
                long branchId = row.getLong("valuesetting");
                if (0 != branchId) {
                    branchIdSet.add(branchId);
                }
            }

            // 整理所有数据
            for (Long branchId : branchIdSet) {
                // The lookup uses the id's decimal string, so the JSON keys must use that same
                // form.
                Map<String, DynamicExtractFieldValueSetData> targetFieldCfgMap = allTargetFieldCfgMap.get(branchId.toString());
                if (null != targetFieldCfgMap) {
                    Collection<DynamicExtractFieldValueSetData> oneRowCfgs = targetFieldCfgMap.values();
                    allCfgSet.addAll(oneRowCfgs);
                }
            }
        }

        return allCfgSet;
    }

}
