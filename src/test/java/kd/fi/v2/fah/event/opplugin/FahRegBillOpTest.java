/*
 * Tests the delete and enable operations of source bill registrations. Setup stores five bill
 * entities, bill_A to bill_E, whose names appear in the messages, so each refusal names the bill
 * of the refused registration. Results are gathered per pk by messages, which joins several
 * messages for one pk with "|". Exact comparisons therefore also prove that each refused pk got
 * only one message.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FahRegBillOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
        for (String bill : new String[] {"A", "B", "C", "D", "E"}) {
            store("bos_entityobject", "id", "bill_" + bill, "number", "bill_" + bill, "name", "单据" + bill);
        }
    }

    @Test
    void deleteRefusesPresetEnabledAndBillsWithRules() {
        // enable holds the string "0" or "1"; only bill_B starts enabled in this test.
        long preset = (Long) store("fah_regbill", "srcbilltype", "bill_A", "enable", "0", "issystem", true).getPkValue();
        long enabled = (Long) store("fah_regbill", "srcbilltype", "bill_B", "enable", "1").getPkValue();
        long withRule = (Long) store("fah_regbill", "srcbilltype", "bill_C", "enable", "0").getPkValue();
        long withScheme = (Long) store("fah_regbill", "srcbilltype", "bill_D", "enable", "0").getPkValue();
        long free = (Long) store("fah_regbill", "srcbilltype", "bill_E", "enable", "0").getPkValue();
        // bill_C is used by an event rule and bill_D by a dispatch scheme's group, and both get
        // the same refusal.
        store("fah_evt_gen_rule", "number", "R1", "srcbilltype", "bill_C");
        store("fah_evt_dispatch_scheme", "number", "S1", "group", "bill_D");

        OperationResult r = run("delete", preset, enabled, withRule, withScheme, free);

        Map<Long, String> msg = messages(r);
        assertEquals("来源单据“单据A”是系统预置数据，不能删除。", msg.get(preset));
        assertEquals("来源单据“单据B”已启用，不能删除。", msg.get(enabled));
        assertEquals("来源单据“单据C”已创建事件规则或事件分流规则，不能删除。", msg.get(withRule));
        assertEquals("来源单据“单据D”已创建事件规则或事件分流规则，不能删除。", msg.get(withScheme));
        assertEquals(4, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_regbill"));
        // Refused registrations stay in the database, while the free one is deleted.
        assertNotNull(BusinessDataServiceHelper.loadSingle(withRule, "fah_regbill"));
    }

    @Test
    void enableRefusesBillsWithAnotherEnabledRegistrationAndEnabledOnes() {
        long enabledA = (Long) store("fah_regbill", "srcbilltype", "bill_A", "enable", "1").getPkValue();
        // Two registrations exist for bill_A, one of them enabled. Enabling the other must fail
        // because bill_A already has an enabled registration.
        long otherA = (Long) store("fah_regbill", "srcbilltype", "bill_A", "enable", "0").getPkValue();
        long enabledB = (Long) store("fah_regbill", "srcbilltype", "bill_B", "enable", "1").getPkValue();
        long freeC = (Long) store("fah_regbill", "srcbilltype", "bill_C", "enable", "0").getPkValue();

        OperationResult r = run("enable", otherA, enabledB, freeC);

        Map<Long, String> msg = messages(r);
        assertEquals("来源单据“单据A”已存在启用的接入注册，不能再启用。", msg.get(otherA));
        assertEquals("来源单据“单据B”已启用。", msg.get(enabledB));
        assertEquals(2, msg.size());
        // freeC ends up enabled, and otherA stays disabled after its refusal.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(freeC, "fah_regbill").getString("enable"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(otherA, "fah_regbill").getString("enable"));

        // 已启用的注册与同一来源单据的另一注册一起启用：两者都被拒绝
        msg = messages(run("enable", enabledA, otherA));
        // enabledA gets the other-registration message instead of the already-enabled one, and no
        // second message, since a merged string would fail this comparison.
        assertEquals("来源单据“单据A”已存在启用的接入注册，不能再启用。", msg.get(enabledA));
        assertEquals("来源单据“单据A”已存在启用的接入注册，不能再启用。", msg.get(otherA));
    }

    private static OperationResult run(String op, Object... pks) {
        return OperationServiceHelper.executeOperate(op, "fah_regbill", pks, OperateOption.create());
    }

    private static Map<Long, String> messages(OperationResult r) {
        Map<Long, String> msg = new TreeMap<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            msg.merge((Long) info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return msg;
    }
}
