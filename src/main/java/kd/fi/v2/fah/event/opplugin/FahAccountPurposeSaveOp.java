/*
 * Checks account purpose records before save and, once the save transaction ends, clears cached
 * rule model configuration for every event rule reached through account groups that use the saved
 * purposes. The validator runs three separate checks on each record: the number is unique, the
 * chosen account books are not set under another purpose, and no account organization repeats in
 * the entry rows. Each failed check adds its own error, so one record can collect several
 * messages. onPreparePropertys loads id so that both the validator and the cache step can read it.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.cache.cacheservice.FAHBusinessDataCacheMgr;
import kd.fi.v2.fah.cache.cacheservice.XLARuleModelConfigCacheService;
import kd.fi.v2.fah.util.EventUtil;
import kd.fi.v2.fah.utils.FahMappingUtils;

/**
 *  核算目的 保存校验
 *
 */
public class FahAccountPurposeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new FahAccountPurposeSaveValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // A set, so an id that appears twice still goes into the filter once.
        Set<Long> purposeIds = new HashSet<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            purposeIds.add(entity.getLong("id"));
        }
        // Returns one row per account group that points at any saved purpose; the alias
        // eventruleid names the event rule id reached through acctrule.eventrule and is read under
        // that alias below.
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fah_evt_acctgroup", "acctrule.eventrule.id eventruleid", new QFilter[]{new QFilter("acctpurpose", "in", purposeIds)});
        // A set, because several groups can share one event rule, and each cache key should be
        // removed only once.
        Set<Long> eventRuleIds = new HashSet<>(acctGroups.size());
        for (DynamicObject row : acctGroups) {
            long eventRuleId = row.getLong("eventruleid");
            // Rows whose path to an event rule gives 0 are skipped, so no cache key is ever built
            // from id 0.
            if (eventRuleId == 0) {
                continue;
            }
            eventRuleIds.add(eventRuleId);
        }
        if (!eventRuleIds.isEmpty()) {
            XLARuleModelConfigCacheService cacheService = FAHBusinessDataCacheMgr.getInstance().getXLARuleModelConfigCacheService();
            for (Long eventRuleId : eventRuleIds) {
                // The key is built from the event rule id alone, so every cached config of an
                // affected event rule is dropped after the save.
                cacheService.removeFromCache(cacheService.buildCacheTypeKey(eventRuleId));
            }
        }
    }

    public static class FahAccountPurposeSaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                long id = entity.getDataEntity().getLong("id");
                // The id and number feed the uniqueness lookup on fah_evt_accountpurpose, which
                // also receives this record's id.
                String number = entity.getDataEntity().getString("number");
                // 1.编码重复
                if (FahMappingUtils.isNumberRepeat("fah_evt_accountpurpose", number, id)) {
                    // 编码已存在。
                    String errMsg = ResManager.loadKDString("编码已存在。", "FahAccountPurposeSaveOp_1", "fi-ai-opplugin", new Object[0]);
                    this.addErrorMessage(entity, errMsg);
                }
                // 2.一个账套同时只能配置在一个核算目的下
                Map<String, String> numbers = EventUtil.getAcctBookNumbers(getSelectAcctbook(entity.getDataEntity()), id);
                if (!numbers.isEmpty()) {
                    StringBuilder msg = new StringBuilder();
                    String pattern = ResManager.loadKDString("账簿：“%1$s” 已在其他核算目的：“%2$s” 中配置，请修改配置。", "FahAccountPurposeSaveOp_2", "fi-ai-opplugin", new Object[0]);
                    numbers.forEach((k, v) -> msg.append(String.format(pattern, k, v)).append("\n"));
                    this.addErrorMessage(entity, msg.toString());
                }

                // 3.校验核算组织重复
                Set<Long> accountOrgIds = new LinkedHashSet<>(16);
                Set<String> accountOrgNumbers = new LinkedHashSet<>(16);
                for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                    Long accountOrgId = row.getLong("accountorg.id");
                    if (accountOrgIds.contains(accountOrgId)) {
                        // 名称(编码)
                        String orgNumber = row.getString("accountorg.name") + "(" + row.getString("accountorg.number") + ")";
                        accountOrgNumbers.add(orgNumber);
                        // Only repeats are recorded; the first row for an organization falls
                        // through and registers its id.
                        continue;
                    }
                    accountOrgIds.add(accountOrgId);
                }
                if (!accountOrgNumbers.isEmpty()) {
                    String errMsg = String.format(ResManager.loadKDString("以下核算组织在当前核算目的下有多个账簿，请修改配置：“%1$s”。", "FahAccountPurposeSaveOp_3", "fi-ai-opplugin", new Object[0]), String.join(",", accountOrgNumbers));
                    this.addErrorMessage(entity, errMsg);
                }
            }
        }

        /**
         * Collects the account book ids of the entry rows into a set, so a book picked in two rows
         * is sent to the lookup once.
         */
        private Set<Long> getSelectAcctbook(DynamicObject dataEntity) {
            Set<Long> accountBookIds = new HashSet<>(8);
            for (DynamicObject row : dataEntity.getDynamicObjectCollection("entryentity")) {
                Long accountBookId = row.getLong("accountbook.id");
                accountBookIds.add(accountBookId);
            }
            return accountBookIds;
        }
    }
}
