/*
 * Cache of the runtime model (EventRuleModelCfg) of event rules, keyed by rule id, in a process-wide
 * map. A read loads a missing rule from the database; reloadFromResource always reloads it;
 * removeFromCache evicts it so that the next read sees the stored rule.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleLineCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.utils.ParamUtils;

/**
 * Builds and caches the runtime configuration of event rules in a concurrent map keyed by rule id.
 * get returns a cached entry or falls through to reloadFromResource, which loads the
 * fah_evt_gen_rule bill, converts it with build and stores the result. A rule that no longer
 * exists is evicted and read as null. build copies the header, each event line with its set field
 * configurations, relation rules and enabled dimension values, then queries the rule's value
 * settings. Writers call removeFromCache after changing a rule so that the next get rebuilds it.
 */
public class EventRuleModelCfgCacheService {

    /**
     * ConcurrentHashMap accepts no null keys, so a null rule id throws a NullPointerException here
     * instead of reading as a miss.
     */
    private final Map<Long, EventRuleModelCfg> cache = new ConcurrentHashMap<>();

    /**
     * 取缓存的配置，没有时从数据库加载；规则不存在时为 null
     */
    public EventRuleModelCfg get(Long eventRuleId) {
        // No lock spans the miss and the load, so two threads missing at once may each load the
        // rule; the later put replaces the earlier one.
        EventRuleModelCfg cfg = cache.get(eventRuleId);
        return cfg != null ? cfg : reloadFromResource(eventRuleId);
    }

    /**
     * 从数据库重新加载规则配置并放入缓存；规则不存在时移出缓存并返回 null
     */
    public EventRuleModelCfg reloadFromResource(Long eventRuleId) {
        // The whole bill is loaded, not queried, because build walks the evtrule_line entries and
        // their relationentity and dimextract sub-entries.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("fah_evt_gen_rule",
                new QFilter[] {new QFilter("id", "=", eventRuleId)});
        // Evicting here keeps a deleted rule from being served from the cache after a reload.
        if (rule == null) {
            cache.remove(eventRuleId);
            return null;
        }
        // put replaces any existing entry, so a reload always refreshes the cached configuration.
        EventRuleModelCfg cfg = build(rule);
        cache.put(eventRuleId, cfg);
        return cfg;
    }

    /**
     * Eviction only: nothing is loaded until the next get.
     */
    public void removeFromCache(Long eventRuleId) {
        cache.remove(eventRuleId);
    }

    private static EventRuleModelCfg build(DynamicObject rule) {
        EventRuleModelCfg cfg = new EventRuleModelCfg();
        cfg.setId(rule.getLong("id"));
        cfg.setNumber(rule.getString("number"));
        cfg.setName(rule.getString("name"));
        cfg.setStatus(rule.getString("status"));
        cfg.setEnable(rule.getString("enable"));
        // The source bill type is kept by its number; an unset reference gives null.
        DynamicObject srcBill = rule.getDynamicObject("srcbilltype");
        cfg.setSrcBillType(srcBill == null ? null : srcBill.getString("number"));
        cfg.setNeedAcct(rule.getBoolean("needacct"));
        cfg.setBookedDate(rule.getDate("bookeddate"));
        // For each configured position p, the fields entry_amountidp and entry_currencyidp are
        // read too; a position 2, for example, adds entry_amountid2 and entry_currencyid2.
        int[] multiAmountPos = ParamUtils.getMultiAmountPos();
        for (DynamicObject line : rule.getDynamicObjectCollection("evtrule_line")) {
            EventRuleLineCfg lineCfg = new EventRuleLineCfg();
            lineCfg.setId(line.getLong("id"));
            lineCfg.setSeq(line.getInt("seq"));
            lineCfg.setLineTypeId(line.getLong("entry_linetype_id"));
            lineCfg.setEnable(line.getBoolean("entry_enable"));
            putFieldCfgId(lineCfg, line, "entry_amountid");
            putFieldCfgId(lineCfg, line, "entry_currencyid");
            for (int pos : multiAmountPos) {
                putFieldCfgId(lineCfg, line, "entry_amountid" + pos);
                putFieldCfgId(lineCfg, line, "entry_currencyid" + pos);
            }
            putFieldCfgId(lineCfg, line, "entry_conditionid");
            lineCfg.setBizDimId(line.getLong("bizdim_id"));
            lineCfg.setRelation(line.getString("relation"));
            // Relation rows with id 0 (no rule chosen) are skipped.
            for (DynamicObject rel : line.getDynamicObjectCollection("relationentity")) {
                long relRuleId = rel.getLong("evtrule_rel_id");
                if (relRuleId != 0L) {
                    lineCfg.getRelationRuleIds().add(relRuleId);
                }
            }
            // Only enabled dimension rows contribute, each with its custom value id as stored.
            for (DynamicObject dim : line.getDynamicObjectCollection("dimextract")) {
                if (dim.getBoolean("sub_enable")) {
                    lineCfg.getDimValueIds().add(dim.getLong("sub_customvalueid"));
                }
            }
            cfg.getLines().add(lineCfg);
        }
        // 规则的取值设置
        for (DynamicObject row : QueryServiceHelper.query("fah_dyn_extfld_val",
                "id,ruleId,branchid,fieldkey,getvaluetype,expressionvalue,refcfgid",
                new QFilter[] {new QFilter("ruleId", "=", cfg.getId())})) {
            // Value settings hang off the rule id set above, not off a line; branchid tells which
            // branch a setting belongs to.
            DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
            data.setId(row.getLong("id"));
            data.setRuleId(row.getLong("ruleId"));
            data.setBranchId(row.getLong("branchid"));
            data.setFieldKey(row.getString("fieldkey"));
            data.setGetValueType(row.getString("getvaluetype"));
            data.setExpressionValue(row.getString("expressionvalue"));
            data.setRefFieldCfgId(row.getLong("refcfgid"));
            cfg.getValueSets().add(data);
        }
        return cfg;
    }

    // 只记录已设置（非0）的取值分支
    private static void putFieldCfgId(EventRuleLineCfg lineCfg, DynamicObject line, String field) {
        // An id of 0 means the field configuration is not set, so the key is left out of the map
        // rather than stored as 0.
        long id = line.getLong(field);
        if (id != 0L) {
            lineCfg.getFieldCfgIds().put(field, id);
        }
    }
}
