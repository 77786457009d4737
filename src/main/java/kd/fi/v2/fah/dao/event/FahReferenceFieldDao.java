/*
 * Data access for reference fields (参考字段): which reference-field configs are still used by the
 * value settings (fah_dyn_extfld_val.refcfgid) of a rule.
 */
package kd.fi.v2.fah.dao.event;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahReferenceFieldDao {

    /**
     * 返回仍被取值设置引用的参考字段配置 ID；入参为空时不查询
     */
    public static Set<Long> checkRefFldIsReferenced(Set<String> cfgIds) {
        Set<Long> referenced = new HashSet<>();
        if (cfgIds == null || cfgIds.isEmpty()) {
            return referenced;
        }
        Set<Long> ids = cfgIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        for (DynamicObject row : QueryServiceHelper.query("fah_dyn_extfld_val", "refcfgid",
                new QFilter[] {new QFilter("refcfgid", "in", ids)})) {
            referenced.add(row.getLong("refcfgid"));
        }
        return referenced;
    }
}
