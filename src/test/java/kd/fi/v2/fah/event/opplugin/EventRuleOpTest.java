/*
 * Runs the save and publish operations of event rules (fah_evt_gen_rule). The tests check
 * messages, status changes, clean-up of accounting lines and value sets, change history and
 * backup, and the rule model cache. Fixtures are built with rule, line and carry, and store writes
 * them outside the operations under test. run then sends the given rules through executeOperate.
 * DynExtFieldOpTest also uses the static store, messages and column.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.OpTestSupport;
import kd.fi.v2.fah.cache.cacheservice.EventRuleModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHBusinessDataCacheMgr;
import kd.fi.v2.fah.constant.FAHCommonConstant;

class EventRuleOpTest {

    private static final String RULE = "fah_evt_gen_rule";

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    /**
     * Of the five records only 1002 saves, with status A. The failures are the empty number, the
     * 33-character hyphenated number (which draws both the length and the character message),
     * "pub" (which clashes with the stored "PUB"), and the stored published rule 1001 itself.
     */
    @Test
    void saveSetsStatusAndChecksNumbers() {
        DynamicObject published = rule(1001, "PUB");
        published.set("status", "C");
        store(published);

        OperationResult result = run("save", rule(1002, "Rule_1"), rule(0, ""),
                rule(0, "Bad-Number-0123456789012345678901"), rule(0, "pub"), load(1001));

        assertEquals(Arrays.asList("请按要求填写“编码”。", "编码长度不能超过30个字符。", "编码只能由字母、数字和下划线组成。",
                "“编码”已存在。", "事件规则已发布，不允许保存。"), messages(result));
        assertEquals(Arrays.asList(1002L), result.getSuccessPkIds());
        assertEquals("A", load(1002).getString("status"));
    }

    /**
     * Line1 uses value id 11, and line2 uses 21, 22 and dimension value 23. Accounting rule AR1
     * has one accounting line per event line, and a stored value set for branch 21 holds "old".
     */
    @Test
    void savingAStoredRuleDropsWhatItsLinesNoLongerUse() {
        DB.execute(FAHCommonConstant.AI, "insert into t_ai_sysparam values (0, 'multiamountpos', '2')", null);
        DynamicObject rule = rule(1001, "R1");
        DynamicObject line1 = line(rule, 0);
        line1.set("entry_amountid", 11L);
        DynamicObject line2 = line(rule, 0);
        line2.set("entry_amountid", 21L);
        line2.set("entry_currencyid2", 22L);
        line2.getDynamicObjectCollection("dimextract").addNew().set("sub_customvalueid", 23L);
        store(rule);
        DynamicObject acctRule = record("fah_acctrule", "number", "AR1", "eventrule", 1001L);
        store(acctRule);
        for (DynamicObject line : Arrays.asList(line1, line2)) {
            store(record("fah_evt_acctline", "acctrule", acctRule.getPkValue(), "eventlineruleid", line.getPkValue()));
        }
        store(record("fah_dyn_extfld_val", "ruleId", 1001L, "branchid", 21L, "expressionvalue", "old"));

        // Removing the first line drops line1, while the new config offers value sets for branches
        // 11, 21, 22, 23 and 99.
        DynamicObject edited = load(1001);
        edited.getDynamicObjectCollection("evtrule_line").remove(0);
        edited.set("cfgjson", "{\"collections\":[" + valueSet(11) + "," + valueSet(21) + "," + valueSet(22) + ","
                + valueSet(23) + "," + valueSet(99) + "]}");
        assertTrue(run("save", edited).isSuccess());

        // Only the accounting line of the remaining line survives. Only the branches that line
        // still uses (21, 22, 23) keep value sets, so 11 and the unused 99 are gone. The stored
        // "old" set is replaced by the one from the config.
        assertEquals(Arrays.asList(line2.getLong("id")), column("fah_evt_acctline", "eventlineruleid"));
        assertEquals(Arrays.asList(21L, 22L, 23L), column("fah_dyn_extfld_val", "branchid"));
        assertEquals(Arrays.asList("new"), QueryServiceHelper.query("fah_dyn_extfld_val", "expressionvalue", null)
                .stream().map(r -> r.getString("expressionvalue")).distinct().collect(Collectors.toList()));
    }

    /**
     * Saving an edited rule with ischange set must refresh the cached model and write one history
     * row and one backup row that describe the edits.
     */
    @Test
    void changedRuleGetsHistoryBackupAndFreshCache() {
        store(record("fah_evt_linetype", "id", 501L, "number", "LT1", "name", "收款"));
        store(record("fah_evt_linetype", "id", 502L, "number", "LT2", "name", "付款"));
        DynamicObject rule = rule(1001, "R1");
        line(rule, 501L);
        line(rule, 502L);
        store(rule);
        EventRuleModelCfgCacheService cache = FAHBusinessDataCacheMgr.getInstance().getEventRuleModelCfgCacheService();
        // The cache already holds the stored rule before the edit, so the later name check shows
        // that the save refreshed it.
        assertEquals("规则R1", cache.get(1001L).getName());

        DynamicObject edited = load(1001);
        edited.set("ischange", true);
        edited.set("name", "新名称");
        DynamicObjectCollection lines = edited.getDynamicObjectCollection("evtrule_line");
        lines.get(0).set("entry_linetype", 502L);
        lines.remove(1);
        lines.addNew().set("entry_linetype", 501L);
        lines.addNew().set("entry_linetype", 502L);
        assertTrue(run("save", edited).isSuccess());

        assertEquals("新名称", cache.get(1001L).getName());
        Row his = row("select * from t_fah_rulechange_his");
        assertEquals(Arrays.asList(1, 1, "EDIT"), Arrays.asList(his.getInteger("fseqno"), his.getInteger("fbackupseqno"),
                his.getString("fchangetype")));
        Row backup = row("select * from t_fah_rulebackup_his");
        String fields = backup.getString("fchangefields");
        for (String part : new String[] {"\"[名称]\"", "\"beforeValue\":\"规则R1\"", "\"afterValue\":\"新名称\"",
            "[事件行类型配置]下第1行[事件行类型]", "\"beforeValue\":\"收款\",\"changeType\":\"EDIT\"",
            "evtrule_line2del", "evtrule_line2add", "evtrule_line3add", "\"changeType\":\"DEL\"", "\"afterValue\":\"收款\""}) {
            assertTrue(fields.contains(part), part + " in " + fields);
        }
        assertFalse(fields.contains("记录变更"), fields);
        // fbackup holds the rule as it was before the save, still named 规则R1.
        assertTrue(backup.getString("fbackup").contains("\"name\":\"规则R1\""));

        // A second save numbers both the history row and its backup 2; ordering by fseqno desc
        // makes row return the newest one.
        DynamicObject again = load(1001);
        again.set("name", "第三个名称");
        assertTrue(run("save", again).isSuccess());
        Row last = row("select * from t_fah_rulechange_his order by fseqno desc");
        assertEquals(Arrays.asList(2, 2), Arrays.asList(last.getInteger("fseqno"), last.getInteger("fbackupseqno")));
    }

    /**
     * P1 needs accounting but has no booking date and no lines, so it draws two messages. P2's
     * dimension rows are {enabled, value} = {1,0}, {0,0}, {1,7} and {1,0}, so enabled rows 1 and 4
     * lack a custom value while disabled row 2 and filled row 3 pass. P3 publishes and gets status
     * C.
     */
    @Test
    void publishChecksDateLinesAndDimensionValues() {
        DynamicObject noDate = rule(1001, "P1");
        noDate.set("needacct", true);
        DynamicObject dims = rule(1002, "P2");
        DynamicObjectCollection dimRows = line(dims, 0).getDynamicObjectCollection("dimextract");
        long[][] values = {{1, 0}, {0, 0}, {1, 7}, {1, 0}};
        for (long[] v : values) {
            DynamicObject dim = dimRows.addNew();
            dim.set("sub_enable", v[0] == 1);
            dim.set("sub_customvalueid", v[1]);
        }
        DynamicObject good = rule(1003, "P3");
        good.set("needacct", true);
        good.set("bookeddate", "2024-05-31");
        line(good, 0);

        OperationResult result = run("publish", noDate, dims, good);

        assertEquals(Arrays.asList("请按要求填写“记账日期”。", "至少录入一行事件行。",
                "事件行类型配置第1行，业务维度取值第1,4行下存在启用字段没有填写“自定义取值”，请填写。\n"), messages(result));
        assertEquals(Arrays.asList(1003L), result.getSuccessPkIds());
        assertEquals("C", load(1003).getString("status"));
    }

    /**
     * A's LT1 line carries from B, C's LT1 is marked for relation with no rows, and D marks only
     * its LT2. Publishing B, whose LT1 relates to A, C and D, draws three messages. A already
     * carries on LT1. A and C, but not D, are themselves relation-carry lines on LT1. A already
     * carries from B, so B may not carry from A.
     */
    @Test
    void publishRefusesChainedAndMutualRelationCarry() {
        store(record("fah_evt_linetype", "id", 501L, "number", "LT1", "name", "收款"));
        store(record("fah_evt_linetype", "id", 502L, "number", "LT2", "name", "付款"));
        DynamicObject a = rule(1001, "A");
        carry(line(a, 501L), 1002L);
        DynamicObject c = rule(1003, "C");
        line(c, 501L).set("relation", "1");
        DynamicObject free = rule(1004, "D");
        line(free, 501L);
        line(free, 502L).set("relation", "1");
        store(a);
        store(c);
        store(free);

        DynamicObject b = rule(1002, "B");
        carry(line(b, 501L), 1001L, 1003L, 1004L);
        line(b, 502L).getDynamicObjectCollection("relationentity").addNew(); // 空行不携带 LT2
        List<String> msgs = messages(run("publish", b));

        assertEquals(Arrays.asList("事件行类型（LT1，收款）已被事件规则（A，规则A）设置为关联携带，不允许再关联其他事件规则。\r\n",
                "事件规则（A，规则A）的事件行类型（LT1，收款）取值同样为关联携带，不允许再被关联。\r\n"
                        + "事件规则（C，规则C）的事件行类型（LT1，收款）取值同样为关联携带，不允许再被关联。\r\n",
                "事件规则（A，规则A）已设置从事件规则（B，规则B）关联携带科目，不允许再设置事件规则（B，规则B）获取事件规则（A，规则A）的关联携带科目。"),
                msgs);
    }

    /**
     * Marks the line for relation and adds one relationentity row for each rule id given.
     */
    private static void carry(DynamicObject line, long... ruleIds) {
        line.set("relation", "1");
        for (long id : ruleIds) {
            line.getDynamicObjectCollection("relationentity").addNew().set("evtrule_rel", id);
        }
    }

    /**
     * Value set JSON for rule 1001 and the given branch, with get type "2" and expression "new",
     * the value the clean-up test expects to survive.
     */
    private static String valueSet(long branchId) {
        return "{\"ruleId\":1001,\"branchId\":" + branchId + ",\"getValueType\":\"2\",\"expressionValue\":\"new\"}";
    }

    /**
     * New rule record whose masterid equals its id and whose name is 规则 + number, the form the
     * messages quote, such as 规则A.
     */
    private static DynamicObject rule(long id, String number) {
        return record(RULE, "id", id, "masterid", id, "number", number, "name", "规则" + number);
    }

    /**
     * Appends an enabled line of the given type to evtrule_line; type 0 is passed where the type
     * does not matter.
     */
    private static DynamicObject line(DynamicObject rule, long lineTypeId) {
        DynamicObject line = rule.getDynamicObjectCollection("evtrule_line").addNew();
        line.set("entry_enable", true);
        line.set("entry_linetype", lineTypeId);
        return line;
    }

    /**
     * Saves through SaveServiceHelper instead of the save operation, so fixtures such as an
     * already published rule can be stored.
     */
    static void store(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, RULE);
    }

    private static OperationResult run(String op, DynamicObject... rules) {
        return OperationServiceHelper.executeOperate(op, RULE, rules, null);
    }

    /**
     * Requires that the result carries no summary message, then returns the per-record messages
     * from OpTestSupport.messages.
     */
    static List<String> messages(OperationResult result) {
        assertNull(result.getMessage());
        return OpTestSupport.messages(result);
    }

    /**
     * Values of one field over all rows of the entity, sorted by that field, such as the surviving
     * branch ids 21, 22, 23.
     */
    static List<Long> column(String entity, String field) {
        return QueryServiceHelper.query(entity, field, null, field).stream().map(r -> r.getLong(field))
                .collect(Collectors.toList());
    }

    /**
     * Runs raw SQL on the FAHCommonConstant.AI route, used for the history tables, and returns the
     * first row.
     */
    private static Row row(String sql) {
        try (DataSet ds = DB.queryDataSet("test", FAHCommonConstant.AI, sql, null)) {
            return ds.next();
        }
    }
}
