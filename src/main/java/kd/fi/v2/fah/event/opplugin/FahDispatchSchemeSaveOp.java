/*
 * Saves dispatch schemes on the server side. Inside the transaction, each scheme's cfgjson is
 * parsed into a DTO and event rule groups that do not match the scheme's bill are filtered out,
 * with their names collected. saveDynCfg then writes the applicable orgs, prunes empty zones,
 * inserts the dispatch data, saves the condition entries and clears orphaned condition records.
 * After the transaction, universal account rule rows of the scheme's source bill type are flagged
 * for event regeneration. removedInconsistentRuleNames carries the removed names from the first
 * hook to the message shown in the second.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.dto.acctruleuniversal.FahDispatchSchemeSaveDTO;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.event.opplugin.validator.FahDispatchSchemeSaveValidator;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.util.EvtRuleSourceEntryFilter;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * @Description 分流方案保存服务端插件
 */
public class FahDispatchSchemeSaveOp extends AbstractOperationServicePlugIn {
    /** 因与分流规则行单据区域不一致而被移除的事件规则名称 */
    private List<String> removedInconsistentRuleNames = new ArrayList<>(4);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before beginOperationTransaction, so invalid schemes never reach the
        // DTO parsing or DAO writes.
        e.getValidators().add(new FahDispatchSchemeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 1 解析前端json数据
            String cfgJson = dataEntity.getString("cfgjson");
            // A blank cfgjson skips all configuration writes for this scheme, leaving orgs, zones
            // and dispatch data as they were.
            if (StringUtils.isNotBlank(cfgJson)) {
                FahDispatchSchemeSaveDTO saveDTO =
                        FahSerializeHelper.fromJsonString(cfgJson, FahDispatchSchemeSaveDTO.class);
                // 数据整理（去掉与当前分流方案单据不匹配的事件规则）
                removedInconsistentRuleNames.addAll(EvtRuleSourceEntryFilter.filterGrpList(saveDTO.getEventGenRuleGrps()));
                // Filtering runs first so that the groups it removes are not inserted by
                // saveDynCfg. The removed names build up across every entity in the batch.
                saveDynCfg(dataEntity, saveDTO);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The scheme's group id serves as the source bill type that the update below matches.
            String billType = dataEntity.getString("group.id");
            // 更新分流方案引用对应的分录记录可重新生成事件的标记
            if (StringUtils.isNotBlank(billType)) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                // Sets fcreateevtflag to '1' on every universal account rule row of this bill
                // type, not only on rows linked to this scheme.
                sqlBuilder.append("update t_fah_acctrule_universal set fcreateevtflag = '1' where fsrcbilltype = ?", billType);
                DB.execute(FAHCommonConstant.AI, sqlBuilder);
            }
        }
        // Names from every scheme in the batch are joined with "、" into one message. For example,
        // ["R1","R2"] becomes "R1、R2".
        if(!removedInconsistentRuleNames.isEmpty()){
            String ruleNames = String.join("、", removedInconsistentRuleNames);
            String msg = String.format(ResManager.loadKDString("以下事件规则的单据区域与分流规则行的单据区域不一致，已自动移除：%s。请重新打开单据查看最新数据。", "FahDispatchSchemeSaveOp_0",
                    "fi-ai-opplugin", new Object[0]),ruleNames);
            getOperationResult().setMessage(msg);
            getOperationResult().setShowMessage(true);
        }
    }

    /**
     * The step order matters. clearEmptyDispatchRule replaces the DTO's groups with only the
     * non-empty ones before insertDisSchemaData reads them. The cleanup of unreferenced entry
     * records runs last, so it sees the newly saved references.
     */
    protected static void saveDynCfg(DynamicObject dataEntity, FahDispatchSchemeSaveDTO saveDTO) {
        // 2 保存分流方案的适用组织
        Long pkId = dataEntity.getLong("id");
        MappingValueDao dao = new MappingValueDaoImpl();
        // Applicable orgs are stored as a value mapping keyed by the scheme id and the
        // fah_evt_dispatch_scheme entity name.
        dao.saveValMapOrg(saveDTO.getOrgs(), pkId, "fah_evt_dispatch_scheme");
        // 3 删除空分区
        clearEmptyDispatchRule(pkId, dataEntity, saveDTO);
        // 4 选择事件规则生成分流数据
        FahDispatchRuleDaoImpl.insertDisSchemaData(pkId, saveDTO.getBatchId(), saveDTO.getEventGenRuleGrps());
        // 5 保存条件表达式配置
        FahDispatchRuleDaoImpl.saveConditionEntry(saveDTO.getEntryConditionData(), pkId);
        // 6 删除游离分路条件
        FahDispatchRuleDaoImpl.clearUnreferredSchemeEntryRec(pkId);
    }

    /**
     * 整理分流数据之：清除空分区
     *
     * @param pkId     分流方案ID
     * @param saveDTO  前端传值DTO
     */
    private static void clearEmptyDispatchRule(Long pkId, DynamicObject dataEntity, FahDispatchSchemeSaveDTO saveDTO) {
        // 1 整理准备数据
        // 1.1 整理取值非空的事件生成规则
        List<EventGenRuleGrp> eventGenRuleGrps = new ArrayList<>(16);
        // Holds the ids of the groups that still have target rules. Only these groups' values
        // count when finding valued bill areas.
        List<Long> disGrpIds = new ArrayList<>(16);
        for (EventGenRuleGrp eventGenRuleGrp : saveDTO.getEventGenRuleGrps()) {
            // Groups with a null or empty target rule list are dropped here and disappear from the
            // DTO at the next assignment.
            if (eventGenRuleGrp.getTargetEvtGenRules() == null || eventGenRuleGrp.getTargetEvtGenRules().isEmpty()) {
                continue;
            }
            eventGenRuleGrps.add(eventGenRuleGrp);
            disGrpIds.add(eventGenRuleGrp.getId());
        }
        saveDTO.setEventGenRuleGrps(eventGenRuleGrps);

        // 1.2 获取所有分区章节的信息（里面有条件设置）
        String fldSettingJson = dataEntity.getString("fieldsetting");
        // When fieldsetting is blank, info stays null, only areas with stored values count, and
        // fieldsetting is left unchanged.
        DispatchZoneFieldSettingInfo info = null;
        if (StringUtils.isNotBlank(fldSettingJson)) {
            info = FahSerializeHelper.fromJsonString(fldSettingJson, DispatchZoneFieldSettingInfo.class);
        }

        // An area counts as valued when it has dispatch data in the database for these groups and
        // batch, or has condition field settings in fieldsetting.
        Set<String> valuedBillArea = FahDispatchRuleDaoImpl.queryValuedBillArea(pkId, saveDTO.getBatchId(), disGrpIds);
        valuedBillArea.addAll(getValuedConditionArea(info));

        // 2 调用DAO删除目前数据库里不需要的"分流规则行"
        FahDispatchRuleDaoImpl.deleteDispatchRuleLine(pkId, saveDTO.getBatchId(), valuedBillArea);

        // 3 组装所有的分区数据
        clearEmptyDispatchArea(dataEntity, info,valuedBillArea);
    }

    /**
     * Collects the zones whose field settings list is non-empty. A null info yields an empty set.
     */
    private static Set<String> getValuedConditionArea(DispatchZoneFieldSettingInfo info) {
        Set<String> valuedBillArea = new HashSet<>(10);
        if (info != null) {
            for (DispatchZoneInfo dispatchZoneInfo : info) {
                if (CollectionUtils.isNotEmpty(dispatchZoneInfo.getFieldSettings())) {
                    valuedBillArea.add(dispatchZoneInfo.getZone());
                }
            }
        }
        return valuedBillArea;
    }

    private static void clearEmptyDispatchArea(DynamicObject dataEntity, DispatchZoneFieldSettingInfo info,
                                               Set<String> valuedBillArea) {
        if (info != null) {
            List<String> deleteIdx = new ArrayList<>(16);
            for (DispatchZoneInfo dispatchZoneInfo : info) {
                boolean noVal = !valuedBillArea.contains(dispatchZoneInfo.getZone());
                boolean noCondition = dispatchZoneInfo.getFieldSettings() == null ||
                        dispatchZoneInfo.getFieldSettings().isEmpty();
                boolean isConditionType = "2".equals(dispatchZoneInfo.getType());
                // A zone is removed only when it has no value, no field settings and a type other
                // than "2". For example, an empty type "1" zone is removed, while an empty type
                // "2" zone is kept.
                if (noVal && noCondition && !isConditionType) {
                    deleteIdx.add(dispatchZoneInfo.getIndex());
                }
            }
            // Indexes are gathered first and removed afterwards, so info is never changed while it
            // is being iterated.
            for (String idx : deleteIdx) {
                info.removeEx(idx);
            }
            // The pruned zone settings are serialised back into the entity's fieldsetting field.
            dataEntity.set("fieldsetting", FahSerializeHelper.toJsonString(info));
        }
    }

}
