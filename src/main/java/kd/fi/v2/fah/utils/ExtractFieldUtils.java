/*
 * Writes value settings (DynamicExtractFieldValueSetData) into fah_dyn_extfld_val, one row each.
 * The callers delete the owner's old rows first.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class ExtractFieldUtils {

    /** Inserts one fah_dyn_extfld_val row per value setting; an empty collection writes nothing. */
    public static void saveExtractFieldValueSet(Collection<DynamicExtractFieldValueSetData> sets) {
        if (sets == null || sets.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(sets.size());
        for (DynamicExtractFieldValueSetData set : sets) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fah_dyn_extfld_val");
            // 没有主键的取值设置由保存分配新ID
            if (set.getId() != null && set.getId() != 0L) {
                row.set("id", set.getId());
            }
            row.set("branchid", set.getBranchId() == null ? 0L : set.getBranchId());
            row.set("ruleId", set.getRuleId() == null ? 0L : set.getRuleId());
            row.set("getvaluetype", set.getGetValueType());
            row.set("expressionvalue", set.getExpressionValue());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
