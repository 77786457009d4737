/*
 * Tests the save operation of the business voucher (ai_bizvoucher) on a new in-memory database
 * with one currency and three accounts, a plain one, one with accheck and one with bw. Vouchers
 * get one row per name/value list on top of default row values, are stored, then saved through the
 * operation. Each message is filed under the primary key it carries. System parameters set through
 * param switch checks on and off between saves within one test.
 */
package kd.fi.ai.bizvoucher.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizVoucherSaveOpTest {

    private Object cny;
    private Object acct;
    private Object arAcct;
    private Object bwAcct;

    @BeforeEach
    void freshDb() {
        freshDatabase();
        cny = store("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 2).getPkValue();
        acct = store("bd_accountview", "number", "1001").getPkValue();
        arAcct = store("bd_accountview", "number", "1122", "accheck", true).getPkValue();
        bwAcct = store("bd_accountview", "number", "9001", "bw", true).getPkValue();
    }

    /**
     * A non-null pks runs the operation on stored records by key, otherwise on the given objects;
     * BizVoucherRefBusinessInfoOpTest uses it too.
     */
    static OperationResult run(String op, String entity, Object[] pks, DynamicObject[] objs) {
        return pks != null ? OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create())
                : OperationServiceHelper.executeOperate(op, entity, objs, OperateOption.create());
    }

    /**
     * Deletes the key's rows for every org and inserts one for org 0, so any org's lookup of the
     * key finds only this row.
     */
    static void param(String key, String value) {
        DB.execute(DBRoute.of("ai"), "delete from t_ai_sysparam where fkey = ?", new Object[]{key});
        DB.execute(DBRoute.of("ai"), "insert into t_ai_sysparam (forgid, fkey, fvalue) values (0, ?, ?)", new Object[]{key, value});
    }

    private static Object[] row(Object... nameValues) {
        return nameValues;
    }

    /**
     * Every row starts with description, currency and account 1001, then its pairs override them;
     * row("account", null) clears the account.
     */
    private DynamicObject voucher(String billno, Object[]... rows) {
        DynamicObject v = record("ai_bizvoucher", "billno", billno, "org", 1L, "book", 2L, "localcur", cny, "bizdate", "2024-05-10");
        for (Object[] r : rows) {
            DynamicObject e = v.getDynamicObjectCollection("entryentity").addNew();
            e.set("edescription", "销售收入");
            e.set("currency", cny);
            e.set("account", acct);
            for (int i = 0; i < r.length; i += 2) {
                e.set((String) r[i], r[i + 1]);
            }
        }
        return v;
    }

    /** Stores the vouchers first (so messages carry their ids), then saves them through the operation. */
    private Map<Object, List<String>> save(DynamicObject... vouchers) throws Exception {
        SaveServiceHelper.save(vouchers);
        Map<Object, List<String>> messages = new LinkedHashMap<>();
        for (DynamicObject v : vouchers) {
            messages.put(v.getPkValue(), new ArrayList<>());
        }
        // A message whose primary key is not one of these vouchers makes get return null and
        // throws.
        for (IOperateInfo info : run("save", "ai_bizvoucher", null, vouchers).getAllErrorOrValidateInfo()) {
            messages.get(info.getPkValue()).add(info.getMessage());
        }
        return messages;
    }

    @Test
    void saveStoresTheBalancedVoucherAndReportsTheOther() throws Exception {
        DynamicObject good = voucher("V001", row("debitlocal", 100, "debitori", 100), row("creditlocal", 100, "creditori", 100));
        DynamicObject bad = voucher("V002", row("debitlocal", 100), row("creditlocal", 90));
        OperationResult result = run("save", "ai_bizvoucher", null, new DynamicObject[]{good, bad});
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("V001", BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ai_bizvoucher").getString("billno"));
        assertEquals("本位币借贷不相等，借方金额“100”，贷方金额“90”。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void everyRowProblemIsReportedAndBufferedTextStaysOnItsVoucher() throws Exception {
        // Row 1 has no account; 2 no description, rate -1 and both sides; 3 has 3 × 10 = 30
        // against 31; 4 price -2; 5 an accheck account without due date; 6 a due date a day before
        // the business date; 7 an original amount with no local one; the empty number adds a
        // voucher message.
        DynamicObject bad = voucher("",
                row("account", null, "debitlocal", 10),
                row("edescription", "", "localrate", -1, "debitlocal", 5, "creditlocal", 5),
                row("quantity", 3, "price", 10, "debitori", 31, "debitlocal", 31),
                row("quantity", 1, "price", -2),
                row("account", arAcct, "creditlocal", 20),
                row("account", arAcct, "creditlocal", 16, "expiredate", "2024-05-09"),
                row("debitori", 8));
        DynamicObject good = voucher("V003", row("debitlocal", 1), row("creditlocal", 1));
        Map<Object, List<String>> messages = save(bad, good);
        // Row 4's negative price is expected after the empty-number message, and row 1's message
        // has no row prefix.
        assertEquals(Arrays.asList("科目未填写。",
                "第“2”行，科目“1001”：摘要未填写。",
                "第“2”行，科目“1001”：汇率不能为负数。",
                "第“2”行，科目“1001”：借贷方都有值。",
                "第“3”行，科目“1001”：单价、数量与实际发生额不一致。",
                "第“5”行，往来科目的到期日未填写。",
                "第“6”行，到期日不能早于业务日期。",
                "第“7”行，科目“1001”：不允许原币金额不为零，但本位币金额为零，请检查。",
                "凭证号不可为空。",
                "第“4”行，科目“1001”：单价不能为负数。"), messages.get(bad.getPkValue()));
        // good's list is empty, so none of bad's messages land on it.
        assertTrue(messages.get(good.getPkValue()).isEmpty());
    }

    @Test
    void voucherLevelChecksEachLandOnTheirVoucher() throws Exception {
        // checkoriamount turns on the original-currency balance check that E fails with 100
        // against 90, the message ending in a newline.
        param("checkoriamount", "true");
        DynamicObject noRows = voucher("A");
        DynamicObject oneRow = voucher("B", row());
        DynamicObject mixed = voucher("C", row("account", bwAcct, "debitlocal", 5), row("creditlocal", 5));
        // A voucher with a single off-table row is expected to pass with no message at all.
        DynamicObject offTableOnly = voucher("D", row("account", bwAcct, "debitlocal", 5));
        DynamicObject ori = voucher("E", row("debitlocal", 100, "debitori", 100), row("creditlocal", 100, "creditori", 90));
        // F's original amounts, 100 and 700, are in two currencies, and no message is expected.
        DynamicObject twoCurrencies = voucher("F", row("currency", store("bd_currency", "number", "USD").getPkValue(), "debitlocal", 700, "debitori", 100),
                row("creditlocal", 700, "creditori", 700));
        Map<Object, List<String>> messages = save(noRows, oneRow, mixed, offTableOnly, ori, twoCurrencies);
        assertEquals(Arrays.asList("凭证分录不可为空。"), messages.get(noRows.getPkValue()));
        assertEquals(Arrays.asList("凭证应该至少存在两条分录。"), messages.get(oneRow.getPkValue()));
        assertEquals(Arrays.asList("同一凭证不允许同时包含表内科目与表外科目。"), messages.get(mixed.getPkValue()));
        assertTrue(messages.get(offTableOnly.getPkValue()).isEmpty());
        assertEquals(Arrays.asList("原币借贷不相等，借方金额“100”，贷方金额“90”。\n"), messages.get(ori.getPkValue()));
        assertTrue(messages.get(twoCurrencies.getPkValue()).isEmpty());
    }

    @Test
    void systemParametersSwitchTheBalanceAndZeroAmountChecks() throws Exception {
        // With the balance check off and zeroamount 1, neither A's 100/90 imbalance nor B's
        // original-only row is reported.
        param("validatebizvoucherdcbalance", "false");
        param("zeroamount", "1");
        Map<Object, List<String>> off = save(voucher("A", row("debitlocal", 100), row("creditlocal", 90)),
                voucher("B", row("debitori", 8)));
        assertTrue(off.values().stream().allMatch(List::isEmpty));

        param("validatebizvoucherdcbalance", "true");
        // checkbwaccount 1 brings the off-table voucher C into the balance check: 5 against 0.
        param("checkbwaccount", "1");
        param("zeroamount", "2");
        DynamicObject offTable = voucher("C", row("account", bwAcct, "debitlocal", 5));
        // Under zeroamount 2, an original-only amount passes with a quantity (D) and is reported
        // without one (E).
        DynamicObject withQty = voucher("D", row("debitori", 8, "quantity", 3), row());
        DynamicObject noQty = voucher("E", row("debitori", 8), row());
        Map<Object, List<String>> on = save(offTable, withQty, noQty);
        assertEquals(Arrays.asList("本位币借贷不相等，借方金额“5”，贷方金额“0”。"), on.get(offTable.getPkValue()));
        assertTrue(on.get(withQty.getPkValue()).isEmpty());
        assertEquals(Arrays.asList("第“1”行，科目“1001”：不允许原币金额不为零，但本位币金额为零，请检查。"), on.get(noQty.getPkValue()));
    }

    @Test
    void commonDimensionsMustBeFilledAndBalanced() throws Exception {
        // Common-dimension setting for book 2, the book of every voucher here: the first entry is
        // required, the second, valued from bd_supplier, must balance.
        DynamicObject config = record("ai_comassist", "book", 2L);
        config.getDynamicObjectCollection("entryentity").addNew().set("isrequire", true);
        DynamicObject balanced = config.getDynamicObjectCollection("entryentity").addNew();
        balanced.set("isbalance", true);
        balanced.set("valuesource", "bd_supplier");
        SaveServiceHelper.save(new DynamicObject[]{config});
        Object supplier = store("bd_supplier", "number", "S01", "name", "供应商甲").getPkValue();
        // Row 2 lacks comassist1 and the required dimension is reported unfilled; supplier S01 has
        // 100 debit against 60 credit and is named by its name.
        DynamicObject v = voucher("A", row("comassist1", 7L, "comassist2", supplier, "debitlocal", 100),
                row("comassist2", supplier, "creditlocal", 60), row("comassist1", 7L, "creditlocal", 40));
        assertEquals(Arrays.asList("公共维度未填写。", "供应商甲属于平衡公共维度，但是存在借贷不平。"), save(v).get(v.getPkValue()));
        // Both rows carry comassist1 and no supplier, so the only voucher has no message.
        assertTrue(save(voucher("B", row("comassist1", 7L, "debitlocal", 1), row("comassist1", 7L, "creditlocal", 1)))
                .values().iterator().next().isEmpty());
    }
}
