/*
 * Queries about access registrations (fah_regbill) by their source bill: which source bills of
 * the given registrations already have another enabled registration, and which source bills
 * already have event rules or dispatch schemes; and the registrations of given source bills.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dto.FahRegBillDTO;

public class FahRegBillDao {

    private static final String REG_BILL = "fah_regbill";

    /**
     * Path to the number of the source bill type. It is used both as the selected field and as the
     * key read back from each row.
     */
    private static final String SRC_BILL_NUMBER = "srcbilltype.number";

    /**
     * 返回这些接入注册的来源单据中，已存在另一张（不是该注册本身）启用的接入注册的来源单据编码。
     * 同一来源单据的一张已启用注册与另一张注册一起启用时，该来源单据也在其中。
     */
    public static Set<String> getOtherEnableRegBill(List<Object> regBillIds) {
        Set<String> result = new HashSet<>(8);
        // Null or empty input returns an empty set without querying.
        if (regBillIds == null || regBillIds.isEmpty()) {
            return result;
        }
        // 来源单据编码 -> 传入的注册id
        Map<String, Set<Long>> selected = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, "id," + SRC_BILL_NUMBER,
            new QFilter("id", "in", regBillIds).toArray())) {
            String number = row.getString(SRC_BILL_NUMBER);
            // A registration without a source bill number is left out of the check.
            if (number != null) {
                selected.computeIfAbsent(number, k -> new HashSet<>(2)).add(row.getLong("id"));
            }
        }
        // When no given registration has a source bill number, there is nothing to compare.
        if (selected.isEmpty()) {
            return result;
        }
        // enable is matched as the text "1". Every returned row's number is a key of selected, so
        // selected.get below is never null.
        QFilter filter = new QFilter(SRC_BILL_NUMBER, "in", selected.keySet()).and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, "id," + SRC_BILL_NUMBER, filter.toArray())) {
            String number = row.getString(SRC_BILL_NUMBER);
            long enabledId = row.getLong("id");
            // 只有该注册本身已启用时不算“其他”，由调用方提示“已启用”
            if (selected.get(number).stream().anyMatch(id -> id != enabledId)) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * 返回这些来源单据编码中，已创建事件规则或事件分流方案的编码。
     */
    public static Set<String> hasGenOrDispatchRule(Set<String> srcBillNumbers) {
        Set<String> result = new HashSet<>(8);
        if (srcBillNumbers == null || srcBillNumbers.isEmpty()) {
            return result;
        }
        // 事件规则的来源单据
        for (DynamicObject row : QueryServiceHelper.query("fah_evt_gen_rule", SRC_BILL_NUMBER,
            new QFilter(SRC_BILL_NUMBER, "in", srcBillNumbers).toArray())) {
            result.add(row.getString(SRC_BILL_NUMBER));
        }
        // 事件分流方案按来源单据分组（group）
        for (DynamicObject row : QueryServiceHelper.query("fah_evt_dispatch_scheme", "group.number",
            new QFilter("group.number", "in", srcBillNumbers).toArray())) {
            result.add(row.getString("group.number"));
        }
        return result;
    }

    /**
     * 按来源单据编码查询接入注册（启用与否都返回）；为空表示未注册
     */
    public static List<FahRegBillDTO> batchQueryRegBillByBillType(List<String> billTypeNumbers) {
        List<FahRegBillDTO> result = new ArrayList<>();
        if (billTypeNumbers == null || billTypeNumbers.isEmpty()) {
            return result;
        }
        // The source bill number is read under the alias srcbillnumber. Rows come back whether
        // enabled or not, so callers check enable themselves.
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL,
                "id," + SRC_BILL_NUMBER + " srcbillnumber,enable,issystem",
                new QFilter[] {new QFilter(SRC_BILL_NUMBER, "in", billTypeNumbers)})) {
            FahRegBillDTO dto = new FahRegBillDTO();
            dto.setId(row.getLong("id"));
            dto.setSrcBillType(row.getString("srcbillnumber"));
            // enable is kept as the stored text, while issystem is read as a boolean.
            dto.setEnable(row.getString("enable"));
            dto.setSystem(row.getBoolean("issystem"));
            result.add(dto);
        }
        return result;
    }
}
