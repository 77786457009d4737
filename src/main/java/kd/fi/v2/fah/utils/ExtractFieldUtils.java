/*
 * Writes value settings (取值设置) to fah_dyn_extfld_val, one row per setting. Callers delete the
 * owner's old rows first.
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

    private static final String DYN_EXTFLD_VAL = "fah_dyn_extfld_val";

    /**
     * 保存取值设置；设置带主键时沿用该主键，否则取新主键
     */
    public static void saveExtractFieldValueSet(Collection<DynamicExtractFieldValueSetData> sets) {
        // Null or empty input returns before any save call is made.
        if (sets == null || sets.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(sets.size());
        for (DynamicExtractFieldValueSetData data : sets) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DYN_EXTFLD_VAL);
            // A null or 0 id leaves the new object's id unset, so the save assigns one. Any other
            // id is written, so the row is stored under that key.
            if (data.getId() != null && data.getId() != 0L) {
                row.set("id", data.getId());
            }
            // Each null id is stored as 0 through toLong. For example, a setting without a
            // reference field config gets refcfgid 0.
            row.set("ruleId", toLong(data.getRuleId()));
            row.set("branchid", toLong(data.getBranchId()));
            row.set("fieldkey", data.getFieldKey());
            row.set("getvaluetype", data.getGetValueType());
            row.set("expressionvalue", data.getExpressionValue());
            row.set("refcfgid", toLong(data.getRefFieldCfgId()));
            rows.add(row);
        }
        // All rows go in one save call, in the iteration order of the input collection.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Maps null to 0L before unboxing, so a missing id cannot throw a NullPointerException here.
     */
    private static long toLong(Long value) {
        return value == null ? 0L : value;
    }
}
