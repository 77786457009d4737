/*
 * Tests the save, publish and delete operations of account rules. Save checks required fields, the
 * code's characters and length, a repeated code and an event rule already used by another rule,
 * and skips the repeat checks when the isMigration option is true. Publish runs the same checks
 * and also checks each account purpose's public info and lines, taken from cfgjson or, for a rule
 * without cfgjson, from stored rows. Delete refuses preset rules and rules referenced by a
 * subledger, and removes a deleted rule's groups, public info, lines and extension values.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.joinedMessages;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AcctRuleOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    /**
     * Counts rows of the entity whose field equals value, fetching only ids.
     */
    static int count(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    @Test
    void saveRefusesRepeatedCodeAndEventRuleWithAnotherRule() {
        long e1 = store("fah_evt_gen_rule", "number", "E1", "name", "事件一").getLong("id");
        long e2 = store("fah_evt_gen_rule", "number", "E2", "name", "事件二").getLong("id");
        // R1 already holds code R1 and event rule E1.
        store("fah_acctrule", "number", "R1", "name", "规则一", "eventrule", e1);
        // Repeats both the code and the event rule of R1, so it gets two messages.
        DynamicObject repeated = record("fah_acctrule", "number", "R1", "name", "规则重复", "eventrule", e1);
        DynamicObject ok = record("fah_acctrule", "number", "R2", "name", "规则二", "eventrule", e2);

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_acctrule", new DynamicObject[]{repeated, ok}, null);

        assertEquals("“编码”已存在，请重新输入。|事件规则“事件一”已存在核算规则，请重新选择。", joinedMessages(result));
        assertEquals(Arrays.asList(ok.getPkValue()), result.getSuccessPkIds());
        // R2 is stored exactly once.
        assertEquals(1, count("fah_acctrule", "eventrule", e2));
    }

    @Test
    void saveChecksRequiredFieldsAndCodeFormatAndSkipsRepeatChecksOnMigration() {
        long e1 = store("fah_evt_gen_rule", "number", "E1", "name", "事件一").getLong("id");
        store("fah_acctrule", "number", "R1", "name", "规则一", "eventrule", e1);
        // Has no number, name or event rule, giving the three required-field messages.
        DynamicObject blank = record("fah_acctrule");
        // Has a hyphen and 31 characters, so it fails both the character rule and the 30-character
        // limit; it also reuses event rule E1 of R1.
        DynamicObject badCode = record("fah_acctrule", "number", "R-12345678901234567890123456789", "name", "格式", "eventrule", e1);
        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_acctrule", new DynamicObject[]{blank, badCode}, null);
        assertEquals("编码不能为空。|名称不能为空。|事件规则不能为空。|编码只能由字母、数字和下划线组成。|编码长度不能超过30个字符。"
                + "|事件规则“事件一”已存在核算规则，请重新选择。", joinedMessages(result));

        OperateOption migration = OperateOption.create();
        // With isMigration true the repeat checks are skipped, so a second R1 on event E1 saves.
        migration.setVariableValue("isMigration", "true");
        DynamicObject migrated = record("fah_acctrule", "number", "R1", "name", "迁移", "eventrule", e1);
        result = OperationServiceHelper.executeOperate("save", "fah_acctrule", new DynamicObject[]{migrated}, migration);
        assertTrue(result.isSuccess(), joinedMessages(result));
        // Both R1 rows now exist.
        assertEquals(2, count("fah_acctrule", "number", "R1"));
    }

    @Test
    void publishRunsTheSaveChecksAndReportsPurposesPublicInfoAndLinesFromCfgjsonOrDatabase() {
        // Five event rules, one for each rule, so no rule trips the repeated event-rule check.
        long[] evt = new long[5];
        for (int i = 0; i < evt.length; i++) {
            evt[i] = store("fah_evt_gen_rule", "number", "E" + i, "name", "事件" + i).getLong("id");
        }
        long purpose = store("fah_evt_accountpurpose", "number", "P1", "name", "目的一").getLong("id");
        // Has no cfgjson, so its purpose, public info and lines come from the rows stored below.
        long fromDb = store("fah_acctrule", "number", "R1", "name", "库中配置", "eventrule", evt[0]).getLong("id");
        long group = store("fah_evt_acctgroup", "acctrule", fromDb, "acctpurpose", purpose).getLong("id");
        // Creator 0 is reported as an unfilled public info field.
        store("fah_evt_acctpublicinfo", "acctrule", fromDb, "acctgroup", group, "vouchertype", 5L, "creator", 0L);
        store("fah_evt_acctline", "acctrule", fromDb, "acctgroup", group, "lineseq", 1, "dc", "D", "amount", 3L, "account", 0L, "summary", 4L);
        // A cfgjson with an empty values list is refused for having no account purpose.
        long noPurpose = store("fah_acctrule", "number", "R2", "name", "无目的", "eventrule", evt[1], "cfgjson", "{\"values\":[]}").getLong("id");
        // One purpose whose seq 0 entry is the public info and seq 1 entry a line with direction
        // D, with enough fields set for R3 to publish.
        String cfgjson = "{\"values\":[{\"name\":\"目的一\",\"values\":["
                + "{\"seq\":0,\"voucherType\":1,\"creator\":2},{\"seq\":1,\"acctDirection\":\"D\",\"amount\":3,\"account\":4,\"summary\":5}]}]}";
        long complete = store("fah_acctrule", "number", "R3", "name", "完整", "eventrule", evt[2], "cfgjson", cfgjson).getLong("id");
        // A purpose with no values, so all public info fields and all line fields are reported
        // missing.
        long noLines = store("fah_acctrule", "number", "R4", "name", "无行", "eventrule", evt[3], "cfgjson", "{\"values\":[{\"name\":\"目的二\"}]}").getLong("id");
        // A name of one space counts as empty, even with the complete cfgjson.
        long noName = store("fah_acctrule", "number", "R5", "name", " ", "eventrule", evt[4], "cfgjson", cfgjson).getLong("id");

        OperationResult result = OperationServiceHelper.executeOperate("publish", "fah_acctrule",
                new Object[]{fromDb, noPurpose, complete, noLines, noName}, null);

        assertEquals("名称不能为空。|核算目的“目的一”下公共信息“制单人”未填写，请检查。\n核算目的“目的一”下行信息第1行必录字段“科目”未填写，请检查。\n"
                + "|至少添加一个核算目的。"
                + "|核算目的“目的二”下公共信息“凭证类型,制单人”未填写，请检查。\n核算目的“目的二”下行信息所有必录字段未填写，请检查。\n", joinedMessages(result));
        // Only R3 publishes.
        assertEquals(Arrays.asList(complete), result.getSuccessPkIds());
    }

    @Test
    void deleteRefusesPresetAndSubledgerRulesAndDeletesTheRuleData() {
        // issystem true makes this rule preset, so delete refuses it.
        long preset = store("fah_acctrule", "number", "R1", "name", "预置", "issystem", true).getLong("id");
        long used = store("fah_acctrule", "number", "R2", "name", "被引用").getLong("id");
        // Referenced by a subledger, so R2 cannot be deleted.
        store("fah_subledger", "number", "S1", "name", "子分类账", "acctrule", used);
        long plain = store("fah_acctrule", "number", "R3", "name", "普通").getLong("id");
        // R3's rule data, a group with public info, a line and an extension value, all expected
        // gone after the delete.
        long group = store("fah_evt_acctgroup", "acctrule", plain).getLong("id");
        store("fah_evt_acctpublicinfo", "acctrule", plain, "acctgroup", group);
        store("fah_evt_acctline", "acctrule", plain, "acctgroup", group);
        store("fah_dyn_extfld_val", "ruleId", plain, "branchid", 9L);
        // A group of R2 that must survive, because R2's delete is refused.
        store("fah_evt_acctgroup", "acctrule", used);

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_acctrule", new Object[]{preset, used, plain}, null);

        assertEquals("系统预置数据不能删除。|该核算规则被子分类账引用，不允许删除。", joinedMessages(result));
        assertEquals(Arrays.asList(plain), result.getSuccessPkIds());
        assertFalse(QueryServiceHelper.exists("fah_acctrule", plain));
        for (String entity : new String[]{"fah_evt_acctgroup", "fah_evt_acctpublicinfo", "fah_evt_acctline"}) {
            assertEquals(0, count(entity, "acctrule", plain), entity);
        }
        assertEquals(0, count("fah_dyn_extfld_val", "ruleId", plain));
        assertEquals(1, count("fah_evt_acctgroup", "acctrule", used));
    }
}
