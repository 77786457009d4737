/*
 * Runs the save of dynamic extension field configs (fah_dyn_extfld_cfg) and the save and delete of
 * reference expressions (fah_dvf_refexpr). Each test checks the refusal messages and what stays in
 * the tables afterwards. Records come from OpTestSupport.record, and storing, message reading and
 * column queries use the static helpers of EventRuleOpTest.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static kd.fi.v2.fah.event.opplugin.EventRuleOpTest.column;
import static kd.fi.v2.fah.event.opplugin.EventRuleOpTest.messages;
import static kd.fi.v2.fah.event.opplugin.EventRuleOpTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class DynExtFieldOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    /**
     * Config 701 for summary is replaced by 703 for the same field, while 702 is refused because
     * amount may not enable the default and fixed value functions, so only 703 remains.
     */
    @Test
    void configSaveRefusesRestrictedModesAndReplacesTheSameField() {
        store(cfg(701, "summary", 1));
        DynamicObject amount = cfg(702, "amount", 1, 2, 3);
        DynamicObject summary = cfg(703, "summary", 5, 12);

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_dyn_extfld_cfg",
                new DynamicObject[] {amount, summary}, null);

        assertEquals(Arrays.asList("该字段【amount】【字段amount】出厂限制了不允许配置【默认值、固定值】，请重新配置。"), messages(result));
        assertEquals(Arrays.asList(703L), column("fah_dyn_extfld_cfg", "id"));
        // enablefunction holds the zero-based positions of enabled rows joined by "|": rows 5 and
        // 12 of config 703 give "4|11".
        assertEquals("4|11", BusinessDataServiceHelper.loadSingle(703L, "fah_dyn_extfld_cfg").getString("enablefunction"));
    }

    /**
     * Only ap_finapbill is registered in fah_regbill, so REF2 on ar_finarbill is refused, as is
     * its empty customValue. REF1 rewrites value set 9001 to get type 3 with expression billno and
     * keeps its branch id, and no value set 9002 appears.
     */
    @Test
    void refExprSaveChecksRegistrationAndRewritesTheValueSetting() {
        store(record("bos_entityobject", "id", "ap_finapbill", "number", "ap_finapbill", "name", "财务应付单"));
        store(record("bos_entityobject", "id", "ar_finarbill", "number", "ar_finarbill", "name", "财务应收单"));
        store(record("fah_regbill", "number", "REG1", "srcbilltype", "ap_finapbill", "enable", "1"));
        store(record("fah_dyn_extfld_val", "id", 9001L, "branchid", 9001L, "getvaluetype", "2", "expressionvalue", "old"));
        DynamicObject ok = record("fah_dvf_refexpr", "number", "REF1", "srcbilltype", "ap_finapbill",
                "cfgjson", "{\"dynExtFldValSetId\":9001,\"customValue\":\"billno\"}");
        DynamicObject bad = record("fah_dvf_refexpr", "number", "REF2", "srcbilltype", "ar_finarbill",
                "cfgjson", "{\"dynExtFldValSetId\":9002,\"customValue\":\"\"}");

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_dvf_refexpr",
                new DynamicObject[] {ok, bad}, null);

        assertEquals(Arrays.asList("来源单据“财务应收单”未进行接入注册。", "请按要求填写“自定义取值”。"), messages(result));
        assertEquals(Arrays.asList(9001L), column("fah_dyn_extfld_val", "id"));
        DynamicObject valueSet = BusinessDataServiceHelper.loadSingle(9001L, "fah_dyn_extfld_val");
        assertEquals(Arrays.asList("3", "billno", 9001L), Arrays.asList(valueSet.getString("getvaluetype"),
                valueSet.getString("expressionvalue"), valueSet.getLong("branchid")));
    }

    /**
     * 801 is preset, and 802 is referenced through its exprdvfcfgid 702, which matches the
     * refcfgid of a stored value set; both are refused and only 803 is deleted.
     */
    @Test
    void refExprDeleteRefusesPresetAndReferencedFields() {
        for (long id = 701; id <= 703; id++) {
            store(cfg(id, "ref" + id));
        }
        DynamicObject preset = record("fah_dvf_refexpr", "id", 801L, "number", "SYS", "issystem", true, "exprdvfcfgid", 701L);
        DynamicObject used = record("fah_dvf_refexpr", "id", 802L, "number", "USED", "exprdvfcfgid", 702L);
        DynamicObject free = record("fah_dvf_refexpr", "id", 803L, "number", "FREE", "exprdvfcfgid", 703L);
        Arrays.asList(preset, used, free).forEach(EventRuleOpTest::store);
        store(record("fah_dyn_extfld_val", "ruleId", 1001L, "branchid", 11L, "refcfgid", 702L));

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_dvf_refexpr",
                new Object[] {801L, 802L, 803L}, null);

        assertEquals(Arrays.asList("系统预置数据不能删除。", "参考字段“USED”已被引用，无法删除。"), messages(result));
        assertEquals(Arrays.asList(801L, 802L), column("fah_dvf_refexpr", "id"));
    }

    /** A field config of the event rule page whose function rows (1-based) are enabled. */
    private static DynamicObject cfg(long id, String number, int... enabledRows) {
        DynamicObject cfg = record("fah_dyn_extfld_cfg", "id", id, "number", number, "name", "字段" + number,
                "sourcepage", "fah_evt_gen_rule");
        // The last argument sets the row count, so callers pass rows in ascending order: (5, 12)
        // gives twelve funcentry rows with rows 5 and 12 enabled, and no arguments give no rows.
        int rows = enabledRows.length == 0 ? 0 : enabledRows[enabledRows.length - 1];
        for (int i = 1; i <= rows; i++) {
            // The lambda below needs an effectively final copy of the loop index.
            final int row = i;
            cfg.getDynamicObjectCollection("funcentry").addNew()
                    .set("func_enable", Arrays.stream(enabledRows).anyMatch(r -> r == row));
        }
        return cfg;
    }
}
