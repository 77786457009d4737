/*
 * Runs the save, publish, enable and disable operations of fah_acctrule_universal against a fresh
 * database. It checks what they write into event rules (fah_evt_gen_rule), accounting rules
 * (fah_acctrule) and accounting lines. Each record carries a JSON config built from the RULE and
 * LINE templates through cfg and rule. The accounting purpose stored in freshDb is formatted into
 * that config as the purpose key. Save and publish turn valid configs into rules, and enable and
 * disable switch the rules whose source bill type matches the record's.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.joinedMessages;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

class AcctRuleUniversalOpTest {

    /** An enabled event rule E with one line (type 21), accounting rule A and one purpose whose lines are given. */
    private static final String RULE = "\"%1$s\":{\"evtRuleNumber\":\"%1$s\",\"evtRuleMulName\":{\"zh_CN\":\"事件%1$s\"},\"evtEnable\":true,"
            + "\"eventClass\":11,\"eventType\":12,\"sourceEntry\":\"entry\",\"bizOrg\":\"org\",\"bizDate\":%2$s,"
            + "\"evtRuleLines\":[{\"lineType\":21,\"amountOriginal\":31,\"currencyOriginal\":32,\"bizDimGrp\":{\"customer\":"
            + "{\"bizDimName\":\"客户\",\"enable\":true,\"required\":true,\"customValId\":%3$s}}}],"
            + "\"acctRuleNumber\":\"A%1$s\",\"acctRuleDetailInfos\":{\"%4$d\":{\"acctPurposeId\":%4$d,\"voucherType\":%5$s,\"vchCreator\":42,"
            + "\"ruleLines\":[%6$s]}}}";
    /**
     * One accounting line template; its account value 53 is what the save test expects on every
     * stored accounting line, and replacing "D" with "C" gives the second line of that test.
     */
    private static final String LINE = "{\"dc\":\"D\",\"amountLocal\":51,\"exchangeRate\":52,\"account\":53,\"summary\":54}";

    /**
     * Id of the purpose stored in freshDb; rule formats it both as the key of acctRuleDetailInfos
     * and as acctPurposeId, and the save test expects it on every accounting line written.
     */
    private long purpose;

    /**
     * Each test starts from an empty database holding the single purpose P1, whose name 财务会计 is
     * the one the publish messages quote.
     */
    @BeforeEach
    void freshDb() {
        freshDatabase();
        purpose = store("fah_evt_accountpurpose", "number", "P1", "name", "财务会计").getLong("id");
    }

    /**
     * Loads a record of the entity by its number; the publish test relies on this yielding null
     * when no row has that number.
     */
    static DynamicObject rule(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
    }

    /**
     * Wraps rule fragments that are already keyed by number into the config of one source bill
     * type; with no fragments evtRuleInfos is an empty object.
     */
    private String cfg(String billType, String... rules) {
        return "{\"srcBillType\":\"" + billType + "\",\"evtRuleInfos\":{" + String.join(",", rules) + "}}";
    }

    /**
     * Fills RULE by position: the number also gives accounting rule "A" + number and the event
     * rule name 事件 + number, bizDate and customValId are inserted raw (a quoted string, null or
     * 0), and lines is the comma-joined ruleLines body, empty for none.
     */
    private String rule(String number, String bizDate, String customValId, String voucherType, String lines) {
        return String.format(RULE, number, bizDate, customValId, purpose, voucherType, lines);
    }

    /**
     * The first record fails for having no source bill type and the second because ar_finarbill
     * already has a stored record; only the third saves, creating event rule E1 and accounting
     * rule AE1, both with status A, enabled, on ap_finapbill, with AE1 linked to E1.
     */
    @Test
    void saveRefusesMissingOrConfiguredBillTypeAndWritesTheRulesAsSaved() {
        store("fah_acctrule_universal", "srcbilltype", "ar_finarbill");
        DynamicObject noBillType = record("fah_acctrule_universal");
        DynamicObject configured = record("fah_acctrule_universal", "srcbilltype", "ar_finarbill");
        DynamicObject ok = record("fah_acctrule_universal", "srcbilltype", "ap_finapbill",
                "cfgjson", cfg("ap_finapbill", rule("E1", "\"bizdate\"", "61", "41", LINE + "," + LINE.replace("\"D\"", "\"C\""))));

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_acctrule_universal",
                new DynamicObject[]{noBillType, configured, ok}, null);

        assertEquals("请选择来源单据。|选择的单据类型已存在配置记录，请重新选择。", joinedMessages(result));
        assertEquals(Arrays.asList(ok.getPkValue()), result.getSuccessPkIds());
        DynamicObject evtRule = rule("fah_evt_gen_rule", "E1");
        DynamicObject acctRule = rule("fah_acctrule", "AE1");
        assertEquals("A|1|ap_finapbill|事件E1", evtRule.getString("status") + "|" + evtRule.getString("enable") + "|"
                + evtRule.getString("srcbilltype.id") + "|" + evtRule.getString("name"));
        assertEquals("A|1|ap_finapbill", acctRule.getString("status") + "|" + acctRule.getString("enable") + "|" + acctRule.getString("srcbilltype.id"));
        assertEquals(evtRule.getPkValue(), acctRule.getDynamicObject("eventrule").getPkValue());
        // Both accounting lines must point at the event rule's single line, so that line's id is
        // the expected eventlineruleid.
        long lineId = evtRule.getDynamicObjectCollection("evtrule_line").get(0).getLong("id");
        DynamicObjectCollection lines = QueryServiceHelper.query("fah_evt_acctline", "dc,eventlineruleid,account,acctgroup.acctpurpose.id purpose",
                new QFilter("acctrule", "=", acctRule.getPkValue()).toArray(), "lineseq");
        // Sorted by lineseq, the lines keep the config's order: the template line first, then its
        // "C" copy.
        assertEquals("D C", lines.get(0).getString("dc") + " " + lines.get(1).getString("dc"));
        for (DynamicObject line : lines) {
            assertEquals(lineId + "/53/" + purpose, line.getLong("eventlineruleid") + "/" + line.getLong("account") + "/" + line.getLong("purpose"));
        }
    }

    /**
     * The bad record yields six messages in one result. E1 has no business date and no lines. E2
     * has voucher type 0, no account, a quantity without price and unit, and no value (customValId
     * 0) for the required customer dimension. The good record still publishes.
     */
    @Test
    void publishReportsEveryMissingPieceInOneMessageAndPublishesTheRules() {
        String incomplete = cfg("ar_finarbill",
                rule("E1", "null", "61", "41", ""),
                rule("E2", "\"bizdate\"", "0", "0", "{\"dc\":\"C\",\"amountLocal\":51,\"exchangeRate\":52,\"summary\":54,\"quantity\":1}"));
        long bad = store("fah_acctrule_universal", "srcbilltype", "ar_finarbill", "cfgjson", incomplete).getLong("id");
        long good = store("fah_acctrule_universal", "srcbilltype", "ap_finapbill",
                "cfgjson", cfg("ap_finapbill", rule("E3", "\"bizdate\"", "61", "41", LINE))).getLong("id");
        // Saving first creates E3, so the publish step can be shown to update that same event rule
        // rather than create another.
        OperationServiceHelper.executeOperate("save", "fah_acctrule_universal", new Object[]{good}, null);
        long savedEvtRuleId = (Long) rule("fah_evt_gen_rule", "E3").getPkValue();

        OperationResult result = OperationServiceHelper.executeOperate("publish", "fah_acctrule_universal", new Object[]{bad, good}, null);

        assertEquals("事件规则“事件E1”下事件信息“业务日期”未填写，请检查。\n"
                + "事件规则“事件E1”下不存在配置行，请检查。\n"
                + "事件规则“事件E2”下的核算目的“财务会计”的核算信息“凭证类型”未填写，请检查。\n"
                + "事件规则“事件E2”下核算目的“财务会计”的第1行“科目”未填写，请检查。\n"
                + "事件规则“事件E2”在核算目的“财务会计”下第“1”行的配置中，数量、单价和计量单位必须同时不为空或同时为空。\n"
                + "事件规则“E2”第1行未录入业务维度“客户”。\n", joinedMessages(result));
        assertEquals(Arrays.asList(good), result.getSuccessPkIds());
        DynamicObject evtRule = rule("fah_evt_gen_rule", "E3");
        assertEquals(savedEvtRuleId, evtRule.getPkValue());
        assertEquals("C", evtRule.getString("status"));
        assertEquals("C", rule("fah_acctrule", "AE3").getString("status"));
        // The bad record was never saved and its publish failed, so no rule E1 exists.
        assertEquals(null, rule("fah_evt_gen_rule", "E1"));
    }

    /**
     * Each of the three bill types gets an enabled event rule and accounting rule, but only
     * ar_finarbill and ap_finapbill have universal records, so gl_voucher's rules must stay
     * enabled, which the trailing 1 of each "x x 1" checks.
     */
    @Test
    void enableAndDisableSwitchTheRulesOfTheRecordsBillTypesTogether() {
        long ar = store("fah_acctrule_universal", "srcbilltype", "ar_finarbill", "enable", "1").getLong("id");
        long ap = store("fah_acctrule_universal", "srcbilltype", "ap_finapbill", "enable", "1").getLong("id");
        for (String billType : new String[]{"ar_finarbill", "ap_finapbill", "gl_voucher"}) {
            long evtRule = store("fah_evt_gen_rule", "number", "E_" + billType, "name", billType, "srcbilltype", billType, "enable", "1").getLong("id");
            store("fah_acctrule", "number", "A_" + billType, "name", billType, "srcbilltype", billType, "enable", "1", "eventrule", evtRule);
        }

        OperationResult result = OperationServiceHelper.executeOperate("disable", "fah_acctrule_universal", new Object[]{ar, ap}, null);
        assertEquals(Arrays.asList(ar, ap), result.getSuccessPkIds());
        assertEquals("0 0 1", enables("fah_evt_gen_rule", "E_"));
        assertEquals("0 0 1", enables("fah_acctrule", "A_"));

        OperationServiceHelper.executeOperate("enable", "fah_acctrule_universal", new Object[]{ar}, null);
        assertEquals("1 0 1", enables("fah_evt_gen_rule", "E_"));
        assertEquals("1 0 1", enables("fah_acctrule", "A_"));

        // 核算规则更新失败时，事件规则的更新一并回滚
        DB.execute(FAHCommonConstant.AI, "drop table t_fah_acctrule", new Object[0]);
        result = OperationServiceHelper.executeOperate("enable", "fah_acctrule_universal", new Object[]{ap}, null);
        assertFalse(result.isSuccess());
        assertEquals("1 0 1", enables("fah_evt_gen_rule", "E_"));
        // The universal record's own enable flag stays 0 as well when its rules cannot be
        // switched.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(ap, "fah_acctrule_universal").getString("enable"));
    }

    /**
     * Gives the enable flags of the rules numbered prefix + bill type for ar_finarbill,
     * ap_finapbill and gl_voucher, in that order and space-separated; after enabling only ar it is
     * "1 0 1".
     */
    private static String enables(String entity, String prefix) {
        return Arrays.stream(new String[]{"ar_finarbill", "ap_finapbill", "gl_voucher"})
                .map(billType -> rule(entity, prefix + billType).getString("enable")).collect(Collectors.joining(" "));
    }
}
