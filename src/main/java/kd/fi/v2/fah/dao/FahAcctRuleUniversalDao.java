/*
 * Writes a universal accounting rule into the rules it stands for: per event rule of its cfgjson
 * one event rule (fah_evt_gen_rule, with its lines) and one accounting rule (fah_acctrule, with an
 * account group per purpose, its public information and accounting lines), both updated by number
 * when they exist. Also switches the event rules and accounting rules of source bill types on or
 * off.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.cache.cacheservice.EventRuleModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHBusinessDataCacheMgr;
import kd.fi.v2.fah.cache.cacheservice.XLARuleModelConfigCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Writes the configuration of a universal accounting rule into the rules it produces.
 * saveAndPublish walks each event-rule entry of the DTO: it saves the event rule with its lines,
 * then the accounting rule linked to it, then rebuilds that accounting rule's groups, public
 * information and lines. Afterwards it evicts both caches for the event rule. Rules are found by
 * number through loadOrNew, so a second run updates the same records. The status methods flip
 * fenable with plain SQL by source bill type.
 */
public class FahAcctRuleUniversalDao {

    private static final String EVT_RULE = "fah_evt_gen_rule";
    private static final String ACCT_RULE = "fah_acctrule";

    /**
     * 保存（状态 A）或发布（状态 C）通用核算规则下的事件规则和核算规则。
     */
    public static void saveAndPublish(FahAcctRuleUniversalDTO dto, boolean publish) {
        // A is a saved draft and C is published; both rules of each entry receive the same status.
        String status = publish ? "C" : "A";
        // The two cache services are fetched once and reused for every entry of the loop.
        XLARuleModelConfigCacheService cacheService = FAHBusinessDataCacheMgr.getInstance().getXLARuleModelConfigCacheService();
        EventRuleModelCfgCacheService evtCacheService = FAHBusinessDataCacheMgr.getInstance().getEventRuleModelCfgCacheService();
        for (Map.Entry<String, FahAcctRuleInfo> entry : dto.getEvtRuleInfos().entrySet()) {
            FahAcctRuleInfo info = entry.getValue();
            // 事件规则编码缺省时取配置的键
            String evtNumber = StringUtils.isNotBlank(info.getEvtRuleNumber()) ? info.getEvtRuleNumber() : entry.getKey();
            // Order matters: the event rule is saved first so that the accounting rule can
            // reference it and saveAcctGroups can read its saved line ids, and the accounting rule
            // is saved before its groups, which need its id.
            DynamicObject evtRule = saveEvtRule(dto.getSrcBillType(), evtNumber, info, status);
            DynamicObject acctRule = saveAcctRule(dto.getSrcBillType(), evtNumber, evtRule, info, status);
            saveAcctGroups(acctRule.getLong("id"), evtRule, info);
            // Eviction comes after the saves so that the next read of either cache loads the
            // stored rules.
            cacheService.removeFromCache(cacheService.buildCacheTypeKey(evtRule.getLong("id")));
            evtCacheService.removeFromCache(evtRule.getLong("id"));
        }
    }

    /** 按来源单据更新事件规则的启用状态（"1" 启用，"0" 停用）；失败时抛出异常。 */
    public static void updateEvtRuleStatus(Set<String> srcBillTypes, String status) {
        // The SQL update bypasses the business objects, so the cached event-rule configurations,
        // which hold the enable flag, are evicted by hand.
        List<Object> billTypes = updateStatus("t_fah_evt_gen_rule", srcBillTypes, status);
        // 事件规则的运行配置含启用状态，更新后移出缓存
        if (!billTypes.isEmpty()) {
            EventRuleModelCfgCacheService evtCacheService = FAHBusinessDataCacheMgr.getInstance().getEventRuleModelCfgCacheService();
            // Every event rule of these bill types is evicted, whether or not its flag actually
            // changed.
            for (DynamicObject row : QueryServiceHelper.query(EVT_RULE, "id", new QFilter("srcbilltype", "in", billTypes).toArray())) {
                evtCacheService.removeFromCache(row.getLong("id"));
            }
        }
    }

    /** 按来源单据更新核算规则的启用状态；失败时抛出异常。 */
    public static void updateAcctRuleStatus(Set<String> srcBillTypes, String status) {
        // The accounting-rule update evicts no cache entries.
        updateStatus("t_fah_acctrule", srcBillTypes, status);
    }

    /** Sets fenable on the table's rows of these bill types; returns the non-blank bill types. */
    private static List<Object> updateStatus(String table, Set<String> srcBillTypes, String status) {
        // Blank bill types are dropped; if none are left, no SQL runs and an empty list is
        // returned.
        List<Object> billTypes = new ArrayList<>(srcBillTypes.size());
        for (String billType : srcBillTypes) {
            if (StringUtils.isNotBlank(billType)) {
                billTypes.add(billType);
            }
        }
        if (!billTypes.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            // The status is bound as a parameter; the table name is one of the two constants
            // passed by the callers above.
            sql.append("update " + table + " set fenable = ? where", status);
            sql.appendIn(" fsrcbilltypeid", billTypes);
            DB.execute(FAHCommonConstant.AI, sql);
        }
        return billTypes;
    }

    private static DynamicObject loadOrNew(String entity, String number) {
        // A rule found by number is updated in place and keeps its id; otherwise a new one is made
        // with that number.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
            obj.set("number", number);
        }
        return obj;
    }

    private static String text(OrmLocaleValue value, String defaultText) {
        // A null value or a blank text in the current locale both fall back to the default text.
        return value == null || StringUtils.isBlank(value.getLocaleValue()) ? defaultText : value.getLocaleValue();
    }

    private static long id(Long value) {
        // Null ids become 0, the value stored for "not set".
        return value == null ? 0L : value;
    }

    private static DynamicObject saveEvtRule(String srcBillType, String number, FahAcctRuleInfo info, String status) {
        DynamicObject evtRule = loadOrNew(EVT_RULE, number);
        // Without a configured name, the event rule is named by its number.
        evtRule.set("name", text(info.getEvtRuleMulName(), number));
        evtRule.set("status", status);
        evtRule.set("enable", info.isEvtEnable() ? "1" : "0");
        evtRule.set("srcbilltype", srcBillType);
        evtRule.set("eventclass", info.getEventClass());
        evtRule.set("eventtype", info.getEventType());
        evtRule.set("sourceentry", info.getSourceEntry());
        evtRule.set("bizorg", info.getBizOrg());
        evtRule.set("bizdate", info.getBizDate());
        // 事件行按配置重写
        DynamicObjectCollection lines = evtRule.getDynamicObjectCollection("evtrule_line");
        // The lines are cleared and rebuilt from the configuration, so lines no longer configured
        // disappear.
        lines.clear();
        for (FahEvtRuleLine evtLine : info.getEvtRuleLines()) {
            DynamicObject line = lines.addNew();
            line.set("entry_linetype", evtLine.getLineType());
            line.set("entry_amountid", id(evtLine.getAmountOriginal()));
            line.set("entry_currencyid", id(evtLine.getCurrencyOriginal()));
            DynamicObjectCollection dims = line.getDynamicObjectCollection("dimextract");
            for (Map.Entry<String, FahEvtLineBizDim> dimEntry : evtLine.getBizDimGrp().entrySet()) {
                DynamicObject dim = dims.addNew();
                dim.set("sub_bizdim", dimEntry.getKey());
                // Boolean.TRUE.equals treats a null enable flag as disabled.
                dim.set("sub_enable", Boolean.TRUE.equals(dimEntry.getValue().getEnable()));
                dim.set("sub_customvalueid", id(dimEntry.getValue().getCustomValId()));
            }
        }
        // The rule is saved here, so callers receive it with its id and line ids filled in.
        SaveServiceHelper.save(new DynamicObject[]{evtRule});
        return evtRule;
    }

    private static DynamicObject saveAcctRule(String srcBillType, String evtNumber, DynamicObject evtRule, FahAcctRuleInfo info, String status) {
        // Without its own number, the accounting rule takes the event rule's number, so both share
        // it.
        String number = StringUtils.isNotBlank(info.getAcctRuleNumber()) ? info.getAcctRuleNumber() : evtNumber;
        DynamicObject acctRule = loadOrNew(ACCT_RULE, number);
        // Without its own name, it takes the event rule's name, which may itself be the number.
        acctRule.set("name", text(info.getAcctRuleMulName(), evtRule.getString("name")));
        acctRule.set("eventrule", evtRule);
        acctRule.set("srcbilltype", srcBillType);
        acctRule.set("status", status);
        // The accounting rule's enable flag follows the event rule's flag of the configuration.
        acctRule.set("enable", info.isEvtEnable() ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{acctRule});
        return acctRule;
    }

    /**
     * Replaces the rule's account groups, public information and accounting lines with one group
     * per purpose of the configuration. An accounting line books the event line of its line type,
     * or the first event line when it names none.
     */
    private static void saveAcctGroups(long acctRuleId, DynamicObject evtRule, FahAcctRuleInfo info) {
        // The old lines and public information are deleted before the groups they point to, all
        // selected by the accounting rule id.
        QFilter[] byRule = new QFilter("acctrule", "=", acctRuleId).toArray();
        DeleteServiceHelper.delete("fah_evt_acctline", byRule);
        DeleteServiceHelper.delete("fah_evt_acctpublicinfo", byRule);
        DeleteServiceHelper.delete("fah_evt_acctgroup", byRule);

        // The event lines are mapped by line type to their saved ids for use in the accounting
        // lines below.
        Map<Long, Long> lineIdByType = new HashMap<>(8);
        long firstLineId = 0L;
        for (DynamicObject line : evtRule.getDynamicObjectCollection("evtrule_line")) {
            // firstLineId keeps the first non-zero line id it meets.
            firstLineId = firstLineId == 0L ? line.getLong("id") : firstLineId;
            // putIfAbsent keeps the first line when several lines share one line type.
            lineIdByType.putIfAbsent(line.getLong("entry_linetype_id"), line.getLong("id"));
        }

        // details and groups are filled in step, so index i of one matches index i of the other in
        // the loop below.
        List<FahAcctRuleDetailInfo> details = new ArrayList<>(info.getAcctRuleDetailInfos().size());
        List<DynamicObject> groups = new ArrayList<>(details.size());
        for (Map.Entry<Long, FahAcctRuleDetailInfo> detailEntry : info.getAcctRuleDetailInfos().entrySet()) {
            FahAcctRuleDetailInfo detail = detailEntry.getValue();
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("fah_evt_acctgroup");
            group.set("acctrule", acctRuleId);
            // A detail without a purpose id uses its map key as the purpose.
            group.set("acctpurpose", detail.getAcctPurposeId() != null ? detail.getAcctPurposeId() : detailEntry.getKey());
            groups.add(group);
            details.add(detail);
        }
        // Groups are saved first because the public information and lines need their ids.
        SaveServiceHelper.save(groups.toArray(new DynamicObject[0]));

        List<DynamicObject> publicInfos = new ArrayList<>(groups.size());
        List<DynamicObject> lines = new ArrayList<>(16);
        for (int i = 0; i < groups.size(); i++) {
            long groupId = groups.get(i).getLong("id");
            FahAcctRuleDetailInfo detail = details.get(i);
            DynamicObject publicInfo = BusinessDataServiceHelper.newDynamicObject("fah_evt_acctpublicinfo");
            publicInfo.set("acctrule", acctRuleId);
            publicInfo.set("acctgroup", groupId);
            publicInfo.set("vouchertype", id(detail.getVoucherType()));
            publicInfo.set("creator", id(detail.getVchCreator()));
            publicInfos.add(publicInfo);
            // The line sequence restarts at 1 in each group.
            int seq = 1;
            for (FahAcctRuleLine ruleLine : detail.getRuleLines()) {
                DynamicObject line = BusinessDataServiceHelper.newDynamicObject("fah_evt_acctline");
                line.set("acctrule", acctRuleId);
                line.set("acctgroup", groupId);
                line.set("lineseq", seq++);
                // A line type with no event line, or a null one (read as 0), falls back to
                // firstLineId; for example, with event lines of types 5 (id 11) and 7 (id 12),
                // type 7 gives 12 and type 9 gives 11.
                line.set("eventlineruleid", lineIdByType.getOrDefault(id(ruleLine.getLineType()), firstLineId));
                line.set("dc", ruleLine.getDc());
                line.set("amount", id(ruleLine.getAmountLocal()));
                line.set("exchangerate", id(ruleLine.getExchangeRate()));
                line.set("account", id(ruleLine.getAccount()));
                line.set("summary", id(ruleLine.getSummary()));
                line.set("quantity", id(ruleLine.getQuantity()));
                line.set("measurement", id(ruleLine.getMeasurement()));
                line.set("unitprice", id(ruleLine.getUnitprice()));
                lines.add(line);
            }
        }
        // Public information and lines are saved in two batches, each after all groups are built.
        SaveServiceHelper.save(publicInfos.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(lines.toArray(new DynamicObject[0]));
    }
}
