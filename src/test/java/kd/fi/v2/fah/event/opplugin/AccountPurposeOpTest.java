/*
 * Tests the save and delete operations of account purposes. Save refuses a purpose whose number is
 * taken, whose book is already set in another purpose, or whose org has more than one book among
 * its rows, and each refused purpose gets its own messages while the others still save. After a
 * save, the XLA rule cache of event rules linked to the purpose through account rules and account
 * groups shows the new name. Delete refuses a purpose that an account group refers to.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.cache.cacheservice.FAHBusinessDataCacheMgr;
import kd.fi.v2.fah.cache.cacheservice.XLARuleModelConfigCacheService;

class AccountPurposeOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    /** A purpose with one entry row per (org, book) pair. */
    static DynamicObject purpose(String number, String name, long... orgAndBooks) {
        DynamicObject purpose = record("fah_evt_accountpurpose", "number", number, "name", name);
        for (int i = 0; i < orgAndBooks.length; i += 2) {
            DynamicObject row = purpose.getDynamicObjectCollection("entryentity").addNew();
            row.set("accountorg", orgAndBooks[i]);
            row.set("accountbook", orgAndBooks[i + 1]);
        }
        return purpose;
    }

    @Test
    void saveRefusesRepeatsAndDropsTheRuleCachesOfItsEventRules() {
        // Two orgs and three books; the name and number of org O1 appear in the expected message.
        long org = store("bos_org", "number", "O1", "name", "华东公司").getLong("id");
        long org2 = store("bos_org", "number", "O2", "name", "华南公司").getLong("id");
        long book = store("gl_accountbook", "number", "B1", "name", "主账簿").getLong("id");
        long book2 = store("gl_accountbook", "number", "B2", "name", "副账簿").getLong("id");
        long book3 = store("gl_accountbook", "number", "B3", "name", "华南账簿").getLong("id");
        DynamicObject stored = purpose("P1", "财务会计", org, book);
        // Saved directly, not through the operation, so P1 and its use of book B1 exist before the
        // test's save.
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Event rule, account rule and account group link P1 to the rule config that the cache
        // holds.
        long evtRule = store("fah_evt_gen_rule", "number", "E1", "name", "事件一").getLong("id");
        long acctRule = store("fah_acctrule", "number", "R1", "name", "规则一", "eventrule", evtRule).getLong("id");
        store("fah_evt_acctgroup", "acctrule", acctRule, "acctpurpose", stored.getPkValue());
        XLARuleModelConfigCacheService cache = FAHBusinessDataCacheMgr.getInstance().getXLARuleModelConfigCacheService();
        // Fills the cache with the old name before the save.
        assertEquals("财务会计", cache.get(evtRule).get(0).getName());

        DynamicObject renamed = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "fah_evt_accountpurpose");
        renamed.set("name", "管理会计");
        // Repeats number P1, reuses B1 from P1 and gives org O1 two books, each producing one
        // message.
        DynamicObject repeated = purpose("P1", "重复", org, book, org, book2);
        DynamicObject ok = purpose("P3", "税务会计", org2, book3);
        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_evt_accountpurpose",
                new DynamicObject[]{renamed, repeated, ok}, null);

        assertEquals("编码已存在。|账簿：“B1” 已在其他核算目的：“财务会计” 中配置，请修改配置。\n"
                + "|以下核算组织在当前核算目的下有多个账簿，请修改配置：“华东公司(O1)”。", joinedMessages(result));
        // The rename and P3 save; only the repeated purpose is refused.
        assertEquals(Arrays.asList(renamed.getPkValue(), ok.getPkValue()), result.getSuccessPkIds());
        // Reading the cache again gives the new name, so the save dropped the old entry.
        assertEquals("管理会计", cache.get(evtRule).get(0).getName());
    }

    @Test
    void deleteRefusesAPurposeThatAnAccountGroupUses() {
        long used = store("fah_evt_accountpurpose", "number", "P1", "name", "财务会计").getLong("id");
        long unused = store("fah_evt_accountpurpose", "number", "P2", "name", "管理会计").getLong("id");
        // Only P1 is referenced by an account group.
        store("fah_evt_acctgroup", "acctpurpose", used);

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_evt_accountpurpose", new Object[]{used, unused}, null);

        assertEquals("该核算目的被引用，不允许删除。", joinedMessages(result));
        // The used purpose stays while the unused one is deleted in the same call.
        assertTrue(QueryServiceHelper.exists("fah_evt_accountpurpose", used));
        assertFalse(QueryServiceHelper.exists("fah_evt_accountpurpose", unused));
    }
}
