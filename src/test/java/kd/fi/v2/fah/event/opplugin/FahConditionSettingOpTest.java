/*
 * Runs save, publish and delete of condition settings (fah_mulcondition). The tests check
 * per-record messages, the rebuilt target rows, and the value settings kept in fah_dyn_extfld_val
 * with the setting id as ruleId. setting builds a record of a given usage on ar_finarbill, and row
 * adds condition rows. targetRows and branches read back the two kinds of output. messages
 * prefixes each message with the record's pk, so each assertion shows which record failed.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

class FahConditionSettingOpTest {

    private static final String ENTITY = "fah_mulcondition";

    /**
     * Every setting points at ar_finarbill, so its entity object is stored before each test.
     */
    @BeforeEach
    void freshDb() {
        freshDatabase();
        store("bos_entityobject", "id", "ar_finarbill", "number", "ar_finarbill", "name", "应收单");
    }

    /**
     * Setting 700 (usage 1) lists summary twice plus an unknown option, has one assist type of
     * each kind and a stored status of C. Its config covers branches 1001 to 1003, but only 1001
     * (head) and 1002 (entry row) are used, and a stale value setting for branch 1 already exists.
     */
    @Test
    void saveRebuildsTargetRowsAndReplacesValueSettings() {
        long customer = store("bd_asstacttype", "number", "T1", "name", "客户").getLong("id");
        long cashItem = store("bd_asstacttype", "number", "T2", "name", "项目").getLong("id");
        store("fah_dyn_extfld_val", "branchid", 1L, "ruleId", 700L);
        DynamicObject setting = setting(700L, "C1", "1", "targetfieldoptions", "summary,account,summary,bogus",
                "asstacttype", Arrays.asList(customer), "cashflowasstacttype", Arrays.asList(cashItem),
                "headvaluesetting", 1001L, "status", "C", "cfgjson", "{\"1001\":{\"account\":" + valueSet(1001, 700)
                        + "},\"1002\":{\"summary\":" + valueSet(1002, 700) + "},\"1003\":{\"account\":" + valueSet(1003, 700) + "}}");
        setting.getDynamicObjectCollection("entryentity").addNew().set("valuesetting", 1002L);
        DynamicObject preset = setting(701L, "C2", "1", "targetfieldoptions", "account", "issystem", true);

        OperationResult result = run("save", null, setting, preset);

        // The preset record is refused and, as checked below, never written.
        assertEquals(Arrays.asList("701: 系统预置数据不能修改和保存。"), messages(result));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(700L, ENTITY);
        // Saving resets status C to A.
        assertEquals("A", saved.getString("status"));
        // Duplicates and the unknown option are dropped, and account comes before summary although
        // it is listed second. Each assist type adds one row carrying its id.
        assertEquals(Arrays.asList("account/0", "summary/0", "assgrp/" + customer, "cashflowitemassgrp/" + cashItem),
                saved.getDynamicObjectCollection("targetentity").stream()
                        .map(r -> r.getString("targetfield") + "/" + r.getLong("asstacttypeid")).collect(Collectors.toList()));
        // Only the branches the setting uses keep value settings, so 1003 and the stale branch 1
        // are removed.
        assertEquals(Arrays.asList("1001", "1002"), branches(700L));
        assertNull(BusinessDataServiceHelper.loadSingle(701L, ENTITY));
    }

    /**
     * Each record lacks what its usage needs: usage 9 is unknown, usage 1 needs a known target
     * field or assist type, 2 an assist type, 3 a bill field (a lone comma gives none), and 4 an
     * event line type. Record 1 draws two messages, since setting copies its blank number into
     * name and its source bill and entry are cleared. Usage 5 needs nothing, so record 7 saves.
     */
    @Test
    void saveRefusesMissingFieldsPerRecordAndUsage() {
        DynamicObject blank = setting(1L, "", "1", "targetfieldoptions", "account", "srcbill", null, "srcentry", "");
        OperationResult result = run("save", null, blank, setting(2L, "C2", "9"), setting(3L, "C3", "1", "targetfieldoptions", "bogus"),
                setting(4L, "C4", "2"), setting(5L, "C5", "3", "billfieldoptions", ","), setting(6L, "C6", "4"), setting(7L, "C7", "5"));

        assertEquals(Arrays.asList("1: 编码和名称不能为空。", "1: 来源单据、单据分录不可为空。", "2: 请选择用途。",
                "3: 请选择目标字段或辅助核算类型。", "4: 请选择辅助核算类型。", "5: 请选择单据字段。", "6: 请选择分录类型。"), messages(result));
        assertEquals(Arrays.asList(7L), result.getSuccessPkIds());
    }

    /**
     * EVT_RULE_DATA maps branch ids to lists of rule ids. The dispatch setting (usage 5) uses
     * branches 11 and 12, so their lists are stored comma-joined as expression values, branch 99
     * is ignored and the stale branch 1 is dropped.
     */
    @Test
    void saveBuildsRowsOfBillFieldsAndLineTypesAndKeepsDispatchRulesOfTheBranches() {
        long line1 = store("fah_evt_linetype", "number", "L1", "name", "收入").getLong("id");
        long line2 = store("fah_evt_linetype", "number", "L2", "name", "成本").getLong("id");
        store("fah_dyn_extfld_val", "branchid", 1L, "ruleId", 30L);
        DynamicObject dispatch = setting(30L, "D1", "5", "headvaluesetting", 11L);
        dispatch.getDynamicObjectCollection("entryentity").addNew().set("valuesetting", 12L);
        OperateOption option = OperateOption.create();
        option.setVariableValue("EVT_RULE_DATA", "{\"11\":[1,2],\"12\":[3],\"99\":[4]}");

        OperationResult result = run("save", option, setting(10L, "B1", "3", "billfieldoptions", "b,,a,b"),
                setting(20L, "E1", "4", "evtlinetype", Arrays.asList(line1, line2)), dispatch);

        assertTrue(result.isSuccess(), messages(result).toString());
        // Usage 3 turns "b,,a,b" into one fah_acctrule row per distinct non-empty field, with a
        // before b.
        assertEquals(Arrays.asList("fah_acctrule:a:0", "fah_acctrule:b:0"), targetRows(10L));
        // Usage 4 adds one entry_condition row per event line type, carrying that type's id.
        assertEquals(Arrays.asList("fah_evt_gen_rule:entry_condition:" + line1, "fah_evt_gen_rule:entry_condition:" + line2), targetRows(20L));
        // Usage 5 gets no target rows.
        assertEquals(Arrays.asList(), targetRows(30L));
        Map<String, String> rules = new LinkedHashMap<>();
        QueryServiceHelper.query("fah_dyn_extfld_val", "branchid, expressionvalue", new QFilter("ruleId", "=", 30L).toArray(), "branchid")
                .forEach(r -> rules.put(r.getString("branchid"), r.getString("expressionvalue")));
        // The LinkedHashMap keeps the query's branchid order, so the map text is stable.
        assertEquals("{11=1,2, 12=3}", rules.toString());
    }

    /**
     * good has two "=" rows for node N1 and config for both target fields on both of its branches,
     * so it publishes.
     */
    @Test
    void publishReportsEveryRowAndBranchFaultPerRecord() {
        String cfg = "{\"1001\":{\"account\":" + valueSet(1001, 1) + ",\"summary\":" + valueSet(1001, 1) + "},"
                + "\"1002\":{\"account\":" + valueSet(1002, 1) + ",\"summary\":" + valueSet(1002, 1) + "}}";
        DynamicObject good = setting(1L, "G", "1", "targetfieldoptions", "account,summary", "cfgjson", cfg);
        row(good, "0", "N1", "f1", "=", null, 1001L);
        row(good, "0", "N1", "f1", "=", null, 1002L);
        DynamicObject bad = setting(2L, "B", "1", "targetfieldoptions", "account,summary",
                "cfgjson", "{\"1001\":{\"account\":" + valueSet(1001, 2) + "}}");
        // The rows of bad are numbered 1 to 5 in the messages. N1 uses fields f1 and f2 and
        // operators = and >, which breaks the one-field, one-operator and
        // equals-only-for-several-rows rules. Row 2's branch 1001 has no summary setting and row
        // 3's branch 1002 has no config. Row 4 has no field or operator yet sets both a branch and
        // next node N3, and row 5 sets neither.
        row(bad, "0", "N1", "f1", "=", "N2", 0L);
        row(bad, "0", "N1", "f2", ">", null, 1001L);
        row(bad, "0", "N1", "f1", ">", null, 1002L);
        row(bad, "0", "N2", null, null, "N3", 1003L);
        row(bad, "1", "N2", null, null, null, 0L);
        // noBranch's only row leads back to N1 with no value setting, so the record has no usable
        // branch.
        DynamicObject noBranch = setting(3L, "D", "5");
        row(noBranch, "0", "N1", "f1", "=", "N1", 0L);

        OperationResult result = run("publish", null, good, bad, noBranch);

        // Messages are compared as a set so their order does not matter; the size check of 13 then
        // rules out repeated or extra messages.
        assertEquals(new HashSet<>(Arrays.asList("2: 第4行未选择字段。", "2: 第4行未选择比较符。", "2: 第4行，取值设置与下一节点编码只能设置一个。",
                "2: 第5行，取值设置与下一节点编码都未设置。", "2: 节点编码“N1”不允许选择多个字段。", "2: 节点编码“N1”不允许选择多个比较符。",
                "2: 节点编码“N1”比较符不为“等于”，不允许配置多行。", "2: 节点编码“N2”不存在，请重新填写下一节点编码。",
                "2: 节点编码“N3”不存在，请重新填写下一节点编码。", "2: 第“2”行“摘要”未配置取值设置。", "2: 第“3”行未配置取值设置。",
                "2: 第“5”行未配置取值设置。", "3: 没有可用的条件取值分支。")), new HashSet<>(messages(result)));
        assertEquals(13, messages(result).size());
        assertEquals(Arrays.asList(1L), result.getSuccessPkIds());
    }

    /**
     * Deleting setting 1 removes its target rows and its branch 5, while the preset setting 2
     * keeps its account row and branch 6.
     */
    @Test
    void deleteRemovesOutputRowsAndValueSettingsButKeepsPresetOnes() {
        run("save", null, setting(1L, "F", "1", "targetfieldoptions", "account"), setting(2L, "P", "1", "targetfieldoptions", "account"));
        // The preset flag is set by SQL after saving, since the save operation refuses preset
        // records, as the first test shows.
        DB.execute(FAHCommonConstant.AI, "update t_fah_mulcondition set fissystem = true where fid = 2", null);
        store("fah_dyn_extfld_val", "branchid", 5L, "ruleId", 1L);
        store("fah_dyn_extfld_val", "branchid", 6L, "ruleId", 2L);

        OperationResult result = OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{1L, 2L}, null);

        assertEquals(Arrays.asList("2: 系统预置数据不能删除。"), messages(result));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, ENTITY));
        assertEquals(Arrays.asList(), targetRows(1L));
        assertEquals(Arrays.asList(), branches(1L));
        assertEquals(Arrays.asList("account"), BusinessDataServiceHelper.loadSingle(2L, ENTITY).getDynamicObjectCollection("targetentity")
                .stream().map(r -> r.getString("targetfield")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("6"), branches(2L));
    }

    /**
     * Setting 1 is referenced by an accounting rule and setting 2 by an event rule, through value
     * settings of get type 11 whose expression value is the setting id. Setting 3 is referenced by
     * dispatch scheme DS01 through a condition row. The type 2 value setting holding "4" does not
     * count, so only setting 4 is deleted.
     */
    @Test
    void deleteRefusesSettingsStillUsedByRulesOrSchemes() {
        run("save", null, setting(1L, "A", "1", "targetfieldoptions", "account"), setting(2L, "E", "4", "evtlinetype",
                Arrays.asList(store("fah_evt_linetype", "number", "L1").getLong("id"))), setting(3L, "S", "5"), setting(4L, "U", "1",
                "targetfieldoptions", "account"));
        long acctRule = store("fah_acctrule", "number", "AR01").getLong("id");
        long evtRule = store("fah_evt_gen_rule", "number", "ER01").getLong("id");
        store("fah_dyn_extfld_val", "ruleId", acctRule, "getvaluetype", "11", "expressionvalue", "1");
        store("fah_dyn_extfld_val", "ruleId", evtRule, "getvaluetype", "11", "expressionvalue", "2");
        store("fah_dyn_extfld_val", "ruleId", acctRule, "getvaluetype", "2", "expressionvalue", "4");
        long scheme = store("fah_evt_dispatch_scheme", "number", "DS01", "group", "ar_finarbill").getLong("id");
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_evt_dispatch_cond (fid, fschemeid, fconditionid) values (9, ?, 3)", new Object[]{scheme});

        OperationResult result = OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{1L, 2L, 3L, 4L}, null);

        assertEquals(Arrays.asList("1: 条件设置已被账务规则引用，不能删除：AR01。", "2: 条件设置已被事件规则引用，不能删除：ER01。",
                "3: 条件设置已被分流方案引用，不能删除：DS01。"), messages(result));
        assertEquals(Arrays.asList(4L), result.getSuccessPkIds());
    }

    /**
     * The default pairs set the id, number as both number and name, ar_finarbill with entry
     * entryentity, and the usage. The extra pairs come after them, so a repeated key such as
     * srcbill in the blank record overrides its default.
     */
    private static DynamicObject setting(long id, String number, String usage, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("id", id, "number", number, "name", number, "srcbill", "ar_finarbill",
                "srcentry", "entryentity", "usage", usage));
        values.addAll(Arrays.asList(more));
        return record(ENTITY, values.toArray());
    }

    /**
     * Appends one condition row taking the raw values given; the tests pass 0 as valueSetting for
     * a row without a value setting.
     */
    private static void row(DynamicObject setting, String type, String node, String field, String operator, String next, long valueSetting) {
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrytype", type);
        row.set("node", node);
        row.set("field", field);
        row.set("operator", operator);
        row.set("nextnode", next);
        row.set("valuesetting", valueSetting);
    }

    /**
     * Value setting JSON for one branch and rule with get type "2"; the tests nest it in cfgjson
     * under branch id and then target field.
     */
    private static String valueSet(long branchId, long ruleId) {
        return "{\"branchId\":" + branchId + ",\"ruleId\":" + ruleId + ",\"getValueType\":\"2\",\"expressionValue\":\"x\"}";
    }

    /**
     * option may be null; only the dispatch test passes one, carrying EVT_RULE_DATA.
     */
    private static OperationResult run(String op, OperateOption option, DynamicObject... settings) {
        return OperationServiceHelper.executeOperate(op, ENTITY, settings, option);
    }

    /**
     * Formats every error or validation info as "pk: message", such as "701: 系统预置数据不能修改和保存。".
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getPkValue() + ": " + info.getMessage());
        }
        return messages;
    }

    /**
     * Lists a setting's target rows in seq order as entity:field:assist type id, skipping any row
     * with no target field.
     */
    private static List<String> targetRows(long id) {
        return QueryServiceHelper.query(ENTITY, "targetentity.outputtargetentity o, targetentity.targetfield f, targetentity.asstacttypeid t",
                new QFilter("id", "=", id).toArray(), "targetentity.seq").stream()
                .filter(r -> r.getString("f") != null)
                .map(r -> r.getString("o") + ":" + r.getString("f") + ":" + r.getLong("t")).collect(Collectors.toList());
    }

    /**
     * Branch ids of the value settings stored under the given rule id, as strings, sorted by
     * branchid.
     */
    private static List<String> branches(long ruleId) {
        return QueryServiceHelper.query("fah_dyn_extfld_val", "branchid", new QFilter("ruleId", "=", ruleId).toArray(), "branchid")
                .stream().map(r -> r.getString("branchid")).collect(Collectors.toList());
    }
}
