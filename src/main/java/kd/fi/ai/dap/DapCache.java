/*
 * Process-wide caches of the voucher builders: voucher templates by id (built from their fxml), and
 * the event config (DapConfig) of each source bill and event class.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

public final class DapCache {

    private static final String TEMPLATE_ENTITY = "ai_vchtemplate";

    private static final Map<Long, VCHTemplate> TEMPLATES = new ConcurrentHashMap<>();

    // 来源单据 + 事件类别 -> 事件配置
    private static final Map<String, DapConfig> CONFIGS = new ConcurrentHashMap<>();

    private DapCache() {
    }

    public static void clearTemplateCache(long templateId) {
        TEMPLATES.remove(templateId);
    }

    /**
     * The cached template, or else the one parsed from xml (from the stored fxml when xml is blank),
     * cached under templateId. Never null: a template without fxml has only its id.
     */
    public static VCHTemplate getTemplate(long templateId, String xml) {
        VCHTemplate template = TEMPLATES.get(templateId);
        if (template != null) {
            return template;
        }
        template = VCHTemplate.fromXml(StringUtils.isBlank(xml) ? loadXml(templateId) : xml);
        template.setId(templateId);
        TEMPLATES.put(templateId, template);
        return template;
    }

    private static String loadXml(long templateId) {
        try (DataSet ds = DB.queryDataSet(DapCache.class.getName(), FAHCommonConstant.AI,
                "select fxml from t_ai_vchtemplate where fid = ?", new Object[]{templateId})) {
            return ds.hasNext() ? ds.next().getString("fxml") : null;
        }
    }

    /**
     * The templates of the ids, from the cache, and the missing ones with one select of the stored
     * templates (then cached). Repeated ids give one template; ids not stored are left out.
     */
    public static List<VCHTemplate> getTemplateByCacheThenSelectByIds(List<Long> templateIds) {
        List<VCHTemplate> templates = new ArrayList<>(templateIds.size());
        Set<Long> misses = new LinkedHashSet<>();
        for (Long id : new LinkedHashSet<>(templateIds)) {
            VCHTemplate template = id == null ? null : TEMPLATES.get(id);
            if (template != null) {
                templates.add(template);
            } else if (id != null && id != 0L) {
                misses.add(id);
            }
        }
        if (misses.isEmpty()) {
            return templates;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fxml from t_ai_vchtemplate where ").appendIn("fid", new ArrayList<Object>(misses));
        try (DataSet ds = DB.queryDataSet(DapCache.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : ds) {
                templates.add(getTemplate(row.getLong("fid"), row.getString("fxml")));
            }
        }
        return templates;
    }

    /**
     * The cached event config of the source bill and event class; when none is cached, one is
     * loaded from the stored templates of that source bill and event class and cached.
     */
    public static DapConfig getDapConfigCache(String entityKey, Long eventClassId) {
        String key = configKey(entityKey, eventClassId);
        DapConfig cfg = CONFIGS.get(key);
        if (cfg == null) {
            cfg = loadDapConfig(entityKey, eventClassId);
            DapConfig earlier = CONFIGS.putIfAbsent(key, cfg);
            if (earlier != null) {
                cfg = earlier;
            }
        }
        return cfg;
    }

    private static DapConfig loadDapConfig(String entityKey, Long eventClassId) {
        DapConfig cfg = new DapConfig();
        if (StringUtils.isBlank(entityKey)) {
            return cfg;
        }
        QFilter filter = new QFilter("fsourcebill", "=", entityKey);
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE_ENTITY, "id,fxml", new QFilter[]{filter})) {
            VCHTemplate template = getTemplate(row.getLong("id"), row.getString("fxml"));
            if (Objects.equals(template.getEventClassId(), eventClassId)) {
                cfg.putTemplateFields(template.getId(), template.getBizFields());
            }
        }
        return cfg;
    }

    /**
     * Puts the source-bill fields the template uses into cfg, replacing what it used before. A
     * template now under another source bill or event class is taken out of the other configs.
     */
    public static void loadingBizField(VCHTemplate template, DapConfig cfg) {
        cfg.putTemplateFields(template.getId(), template.getBizFields());
        for (DapConfig other : CONFIGS.values()) {
            if (other != cfg) {
                other.removeTemplate(template.getId());
            }
        }
    }

    public static void updateDapConfigCache(String entityKey, Long eventClassId, DapConfig cfg) {
        CONFIGS.put(configKey(entityKey, eventClassId), cfg);
    }

    private static String configKey(String entityKey, Long eventClassId) {
        return entityKey + "#" + eventClassId;
    }
}
