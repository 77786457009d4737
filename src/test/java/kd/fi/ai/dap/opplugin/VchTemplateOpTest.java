/*
 * Tests the save operation of voucher templates. It moves a template's use-org row from the org in
 * the oldOrg option to createOrgId, reloads the template and event-config caches from the saved
 * XML, drops the source bill's template list cache, and refuses XML it cannot parse. Each test
 * registers a fresh source bill entity, builds template XML with xml, stores it through template
 * and saves it through save with option pairs. Use-org rows are written and read with plain SQL on
 * t_ai_vchtemplate_U.
 */
package kd.fi.ai.dap.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapCache;

class VchTemplateOpTest {

    // The caches live for the whole run, so each test uses its own source bill and event classes.
    private String bill;
    /**
     * Taken from System.nanoTime, so each test gets an event class that no earlier test used.
     */
    private long eventClass;

    @BeforeEach
    void freshDb() {
        freshDatabase();
        // A random suffix gives each test its own bill, so cache entries keyed by bill do not
        // carry over.
        bill = "bill_" + UUID.randomUUID().toString().substring(0, 8);
        eventClass = System.nanoTime();
        // Registers the bill as an entity, because the template's fsourcebill field refers to it.
        store("bos_entityobject", "id", bill, "number", bill);
    }

    /**
     * Stores a template for this test's bill and returns it with its key set, so it can be changed
     * and saved again.
     */
    private DynamicObject template(String number, long evtClass, String... fields) {
        DynamicObject tpl = store("ai_vchtemplate", "number", number, "fsourcebill", bill, "fxml", xml(evtClass, fields));
        // ids start again in each test database; drop what an earlier test cached under this id
        DapCache.clearTemplateCache((Long) tpl.getPkValue());
        return tpl;
    }

    /**
     * For eventClass 5 and fields a, b this gives <VCHTemplate
     * eventClass="5"><BizField>a</BizField><BizField>b</BizField><RelationshipSourceBill>ap_bill</RelationshipSourceBill></VCHTemplate>.
     */
    private static String xml(long evtClass, String... fields) {
        StringBuilder sb = new StringBuilder("<VCHTemplate eventClass=\"" + evtClass + "\">");
        Arrays.stream(fields).forEach(f -> sb.append("<BizField>").append(f).append("</BizField>"));
        return sb.append("<RelationshipSourceBill>ap_bill</RelationshipSourceBill></VCHTemplate>").toString();
    }

    private static OperationResult save(DynamicObject tpl, String... options) {
        OperateOption option = OperateOption.create();
        // Options come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate("save", "ai_vchtemplate", new DynamicObject[]{tpl}, option);
    }

    private static void useOrgs(Object templateId, long... orgIds) {
        for (long org : orgIds) {
            // Written straight to the table, so the save under test is the only code that moves
            // rows.
            DB.execute(DBRoute.of("ai"), "insert into t_ai_vchtemplate_U (fdataid, fuseorgid) values (?, ?)", new Object[]{templateId, org});
        }
    }

    private static List<Long> useOrgsOf(Object templateId) {
        List<Long> orgs = new ArrayList<>();
        // Ordered by org id so the result can be compared with a fixed list.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ai"), "select fuseorgid from t_ai_vchtemplate_U where fdataid = ? order by fuseorgid", new Object[]{templateId})) {
            ds.forEach(row -> orgs.add(row.getLong("fuseorgid")));
        }
        return orgs;
    }

    @Test
    void saveMovesTheUseOrgAndRefreshesTheCachesFromTheSavedXml() {
        DynamicObject tpl = template("T01", eventClass, "billno");
        Object id = tpl.getPkValue();
        useOrgs(id, 10, 20);
        // Template 1 also uses org 10, and its row must stay, showing that the move touches only
        // the saved template.
        useOrgs(1L, 10);
        // Loads the old template into the cache first, so the later checks prove that the save
        // refreshed it.
        DapCache.getTemplate((Long) id, null);
        CacheKey listKey = CacheKey.getCacheKey(CacheModule.aiBuildVchWizard, "VchTemplateListCache", bill);
        // A stale entry that the save is expected to remove.
        LocalCacheHelper.put(listKey, "stale list");
        tpl.set("fxml", xml(eventClass, "billno", "amount"));

        // Moves org 10 to org 30; vchPkId names the template whose rows move.
        OperationResult result = save(tpl, "oldOrg", "10", "createOrgId", "30", "vchPkId", String.valueOf(id));

        assertTrue(result.isSuccess(), result.getMessage());
        // Org 10 is gone, 20 is kept and 30 is added, so [10, 20] becomes [20, 30].
        assertEquals(Arrays.asList(20L, 30L), useOrgsOf(id));
        assertEquals(Arrays.asList(10L), useOrgsOf(1L));
        assertEquals(Arrays.asList("billno", "amount"), new ArrayList<>(DapCache.getTemplate((Long) id, null).getBizFields()));
        assertEquals(Arrays.asList("ap_bill"), DapCache.getTemplate((Long) id, null).getRelationshipSourcebillcol());
        // The event config for this bill and class now holds the fields of the saved XML.
        assertEquals("[amount, billno]", DapCache.getDapConfigCache(bill, eventClass).getBizFields().toString());
        assertNull(LocalCacheHelper.get(listKey));
    }

    @Test
    void noUseOrgMovesWithoutOrWithAZeroOldOrg() {
        DynamicObject tpl = template("T01", eventClass, "billno");
        useOrgs(tpl.getPkValue(), 10);
        // Saving with no options, and then with oldOrg 0, leaves the use-org rows as they were.
        assertTrue(save(tpl).isSuccess());
        assertTrue(save(tpl, "oldOrg", "0", "createOrgId", "30", "vchPkId", String.valueOf(tpl.getPkValue())).isSuccess());
        assertEquals(Arrays.asList(10L), useOrgsOf(tpl.getPkValue()));
    }

    @Test
    void eventConfigHoldsTheFieldsOfTheTemplatesOfItsBillAndEventClass() {
        // A second class, so the test can see a template leave one config and join another.
        long otherClass = eventClass + 1;
        DynamicObject t1 = template("T01", eventClass, "a");
        template("T02", eventClass, "b");
        template("T03", otherClass, "c");

        assertTrue(save(t1).isSuccess());
        // T03 belongs to the other class, so only a and b appear here.
        assertEquals("[a, b]", DapCache.getDapConfigCache(bill, eventClass).getBizFields().toString());

        // moved to the other event class: it leaves the first config and joins the other
        t1.set("fxml", xml(otherClass, "a2"));
        assertTrue(save(t1).isSuccess());
        assertEquals("[b]", DapCache.getDapConfigCache(bill, eventClass).getBizFields().toString());
        assertEquals("[a2, c]", DapCache.getDapConfigCache(bill, otherClass).getBizFields().toString());
    }

    @Test
    void aTemplateWhoseXmlCannotBeReadIsNotSaved() {
        DynamicObject tpl = template("T01", eventClass, "billno");
        // Truncated XML with no closing tag, which cannot be parsed.
        tpl.set("fxml", "<VCHTemplate eventClass=\"1\">");

        OperationResult result = save(tpl);

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("凭证模板内容无法解析"), result.getMessage());
        // The stored XML is still the one written by template, so nothing from the failed save was
        // kept.
        assertEquals(xml(eventClass, "billno"), BusinessDataServiceHelper.loadSingle(tpl.getPkValue(), "ai_vchtemplate").getString("fxml"));
    }
}
