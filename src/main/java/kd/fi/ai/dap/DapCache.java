/*
 * Process-wide cache of the voucher builders: voucher templates by id, built from their fxml.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.ai.VCHTemplate;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

public final class DapCache {

    private static final Map<Long, VCHTemplate> TEMPLATES = new ConcurrentHashMap<>();

    private DapCache() {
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
}
