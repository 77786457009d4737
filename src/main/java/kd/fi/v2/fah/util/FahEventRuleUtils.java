/*
 * Checks on the lines of an event rule: which business-dimension value rows (dimextract) have an
 * enabled field without a custom value.
 */
package kd.fi.v2.fah.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FahEventRuleUtils {

    /**
     * 事件行行号（从1开始） -> 启用但未填写自定义取值的业务维度取值行号；全部填写时为空
     */
    public static Map<Integer, LinkedHashSet<String>> getErrorMsg(DynamicObjectCollection evtRuleLines) {
        Map<Integer, LinkedHashSet<String>> result = new LinkedHashMap<>();
        int lineNo = 0;
        for (DynamicObject line : evtRuleLines) {
            lineNo++;
            int dimNo = 0;
            for (DynamicObject dim : line.getDynamicObjectCollection("dimextract")) {
                dimNo++;
                // 启用的业务维度字段必须有自定义取值
                if (dim.getBoolean("sub_enable") && dim.getLong("sub_customvalueid") == 0L) {
                    result.computeIfAbsent(lineNo, k -> new LinkedHashSet<>()).add(String.valueOf(dimNo));
                }
            }
        }
        return result;
    }
}
