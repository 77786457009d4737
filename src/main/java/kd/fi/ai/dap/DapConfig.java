/*
 * The event config of one source bill and event class: the source-bill fields that its voucher
 * templates use, kept per template so that saving a template again replaces what it used before.
 */
package kd.fi.ai.dap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DapConfig {

    // 模板 id -> 该模板用到的来源单据字段
    private final Map<Long, Set<String>> templateFields = new ConcurrentHashMap<>();

    /** 所有模板用到的来源单据字段（按字段名排序）。 */
    public Set<String> getBizFields() {
        Set<String> fields = new TreeSet<>();
        templateFields.values().forEach(fields::addAll);
        return fields;
    }

    void putTemplateFields(Long templateId, Collection<String> fields) {
        templateFields.put(templateId == null ? 0L : templateId, new LinkedHashSet<>(fields));
    }

    void removeTemplate(Long templateId) {
        templateFields.remove(templateId == null ? 0L : templateId);
    }
}
