/*
 * Tests for the save and marknormal operations of the account matching template
 * (ai_accountmaptype) and the multi-dimension matching template (ai_asstdimmaptype), each test on
 * a new in-memory database. Templates are built with mapType, whose two field mappings fix the
 * factor slots basefactor0 and asstfactor0. They are saved through the operation service, and the
 * test then checks the stored rows, the returned messages or the local cache. The abnormal-scan
 * checks need a voucher template that names the record's id, so templateUsing runs between a first
 * and a second save.
 */
package kd.fi.ai.accountmaptype.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.messages;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache4H;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class MapTypeOpTest {

    private Object cust1;
    private Object cust2;
    private Object acct1;
    private Object acct2;
    private Object group;
    private Object asst1;

    /**
     * Switching to a new database before storing gives every test the same six seed records and no
     * templates left from another test.
     */
    @BeforeEach
    void freshDb() {
        freshDatabase();
        cust1 = store("bd_customer", "number", "C01").getPkValue();
        cust2 = store("bd_customer", "number", "C02").getPkValue();
        acct1 = store("bd_accountview", "number", "1001").getPkValue();
        acct2 = store("bd_accountview", "number", "1002").getPkValue();
        group = store("bos_assistantdatagroup", "number", "G01").getPkValue();
        // The assistant item belongs to group G01, whose id mapType also uses as the entityid of
        // the asstfactor0 mapping.
        asst1 = store("bos_assistantdata_detail", "number", "A01", "group", group).getPkValue();
    }

    /**
     * Applies name/value pairs in order; an odd count reads past the array end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
    }

    /** A matching template with the factor slots basefactor0 and asstfactor0 and the given entry rows. */
    private DynamicObject mapType(String entity, Object[]... rows) {
        // Both field-mapping rows go in before any entry row; each row array is a name/value list
        // such as {"basefactor0", cust1, "accfield", acct1}, and a slot it leaves out stays empty.
        DynamicObject obj = record(entity, "number", "M01");
        set(obj.getDynamicObjectCollection("fieldmapentry").addNew(), "fieldkey", "basefactor0", "entityid", "bd_customer");
        set(obj.getDynamicObjectCollection("fieldmapentry").addNew(), "fieldkey", "asstfactor0", "entityid", String.valueOf(group));
        for (Object[] row : rows) {
            set(obj.getDynamicObjectCollection("entryentity").addNew(), row);
        }
        return obj;
    }

    /**
     * Options are name/value pairs too and become operation variables, e.g. "importtype", "1" sets
     * importtype to "1".
     */
    private static OperationResult run(String op, String entity, DynamicObject obj, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate(op, entity, new DynamicObject[]{obj}, option);
    }

    private static OperationResult save(String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate("save", entity, objs, OperateOption.create());
    }

    /**
     * Reloads by primary key and entity name, so assertions see what the operation stored rather
     * than the object passed in.
     */
    private static DynamicObject stored(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Stores voucher template T01 whose fxml text contains the record's id, which is what the
     * abnormal scan matches on.
     */
    private static void templateUsing(DynamicObject obj) {
        store("ai_vchtemplate", "number", "T01", "fxml", "<VCHTemplate><MapType>" + obj.getPkValue() + "</MapType></VCHTemplate>");
    }

    @Test
    void accountMapTypeSaveBuildsImportTextScansAndMarksNormal() {
        DynamicObject am = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust1, "asstfactor0", asst1, "accfield", acct1},
                new Object[]{"basefactor0", cust2, "accfield", acct2});
        List<Object> table = Arrays.asList(store("bd_accounttable", "number", "T1").getPkValue());
        am.set("mulaccttable", table);
        DynamicObject mb = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust2, "accfield", acct1});
        // Removing field mapping 1 drops the asstfactor0 slot, so mb's import text has only the
        // customer part.
        mb.getDynamicObjectCollection("fieldmapentry").remove(1);
        mb.set("mulaccttable", table);
        assertTrue(save("ai_accountmaptype", am, mb).isSuccess());
        // Import text is entityid:number for a base factor and [2]group:item for an assistant
        // factor; am's second row has no item and gives "[2]G01:". The parts are compared as sets,
        // so their order is not checked.
        assertEquals("bd_customer:C02", stored(mb).getDynamicObjectCollection("entryentity").get(0).getString("bdinfoimport"));
        List<DynamicObject> rows = stored(am).getDynamicObjectCollection("entryentity");
        assertEquals(new HashSet<>(Arrays.asList("bd_customer:C01", "[2]G01:A01")), new HashSet<>(Arrays.asList(rows.get(0).getString("bdinfoimport").split(","))));
        assertEquals(new HashSet<>(Arrays.asList("bd_customer:C02", "[2]G01:")), new HashSet<>(Arrays.asList(rows.get(1).getString("bdinfoimport").split(","))));
        // With one ledger table each entry row keeps its own rowindex, 1 and 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(rows.get(0).getInt("rowindex"), rows.get(1).getInt("rowindex")));

        templateUsing(am);
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAccountmaptype", am.getPkValue());
        DapLocalCache4H.put(cacheKey, "stale");
        // This save by primary key finds T01, which did not exist at the first save; the stale
        // cache entry put above must be gone afterwards.
        assertTrue(OperationServiceHelper.executeOperate("save", "ai_accountmaptype", new Object[]{am.getPkValue()}, null).isSuccess());
        assertEquals("该科目匹配模板被凭证模板“T01”引用，修改后请检查这些凭证模板。", stored(am).getString("abnormalscan"));
        assertNull(DapLocalCache4H.get(cacheKey));

        assertTrue(OperationServiceHelper.executeOperate("marknormal", "ai_accountmaptype", new Object[]{am.getPkValue()}, null).isSuccess());
        assertNull(stored(am).getString("abnormalscan"));
    }

    @Test
    void oneLedgerRefusesARepeatedFactorRowWithItsNumberShiftedOnImport() {
        Object table = store("bd_accounttable", "number", "T1").getPkValue();
        // Rows 1 and 2 share the factor cust1, and on one ledger that is a repeat whatever the
        // account, so row 2 is reported; row 3 adds no second message.
        DynamicObject am = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust1, "accfield", acct1},
                new Object[]{"basefactor0", cust1, "accfield", acct2}, new Object[]{"basefactor0", cust1, "accfield", acct1});
        am.set("mulaccttable", Arrays.asList(table));
        // next has no ledger table, which counts as one ledger
        DynamicObject next = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust1, "accfield", acct1}, new Object[]{"basefactor0", cust2});
        // next's cust2 row has no account and is the only row of its factor group; am's message
        // comes before next's.
        assertEquals(Arrays.asList("第“2”行已存在相同的一组影响因素，请删除重复的数据。", "第“2”行目标会计科目不允许全部为空，请检查。"),
                messages(save("ai_accountmaptype", am, next)));
        // Saved with importtype 1, the same repeat is expected as row 6 rather than row 2.
        assertEquals(Arrays.asList("第“6”行已存在相同的一组影响因素，请删除重复的数据。"), messages(run("save", "ai_accountmaptype", am, "importtype", "1")));
    }

    @Test
    void severalLedgersGroupRowsByFactorsAndDropRowsWithoutAccount() {
        List<Object> tables = Arrays.asList(store("bd_accounttable", "number", "T1").getPkValue(), store("bd_accounttable", "number", "T2").getPkValue());
        DynamicObject ok = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust1, "accfield", acct1}, new Object[]{"basefactor0", cust2},
                new Object[]{"basefactor0", cust1, "accfield", acct2}, new Object[]{"basefactor0", cust2, "accfield", acct1});
        ok.set("mulaccttable", tables);
        assertTrue(run("save", "ai_accountmaptype", ok).isSuccess());
        List<DynamicObject> rows = stored(ok).getDynamicObjectCollection("entryentity");
        // Factor groups are numbered in first-seen order: cust1's two rows get 1, cust2's account
        // row gets 2, and cust2's row without an account is not stored, leaving three rows.
        assertEquals(Arrays.asList(1, 1, 2), rows.stream().map(r -> r.getInt("rowindex")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(acct1, acct2, acct1), rows.stream().map(r -> r.getDynamicObject("accfield").getPkValue()).collect(Collectors.toList()));

        DynamicObject thrice = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust2, "accfield", acct1},
                new Object[]{"basefactor0", cust1, "accfield", acct1}, new Object[]{"basefactor0", cust1, "accfield", acct2}, new Object[]{"basefactor0", cust1, "accfield", acct1});
        thrice.set("mulaccttable", tables);
        // Here cust2 is seen first and gets 1, cust1 gets 2; cust1 holds acct1 twice, so the
        // repeat is expected as row 2, the group number.
        assertEquals(Arrays.asList("第“2”行已存在相同的一组影响因素，请删除重复的数据。"), messages(run("save", "ai_accountmaptype", thrice)));

        DynamicObject noAccount = mapType("ai_accountmaptype", new Object[]{"basefactor0", cust1, "accfield", acct1}, new Object[]{"basefactor0", cust2}, new Object[]{"basefactor0", cust2});
        noAccount.set("mulaccttable", tables);
        OperationResult result = run("save", "ai_accountmaptype", noAccount);
        // cust2's group has no account in either row, so group 2 is reported and the refused save
        // leaves all three rows on the object.
        assertEquals(Arrays.asList("第“2”行目标会计科目不允许全部为空，请检查。"), messages(result));
        assertEquals(3, noAccount.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void asstDimMapTypeSaveScansStoredTemplatesAndMarksNormal() {
        DynamicObject ad = mapType("ai_asstdimmaptype", new Object[]{"basefactor0", cust1}, new Object[]{"basefactor0", cust1, "asstfactor0", asst1});
        assertTrue(run("save", "ai_asstdimmaptype", ad).isSuccess());
        // No voucher template exists yet, so the first save stores no scan message.
        assertNull(stored(ad).getString("abnormalscan"));

        templateUsing(ad);
        // The second save must clear both cache keys of this template, with and without the _dap
        // suffix.
        LocalCacheKey dapKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAsstdimmaptype_dap", ad.getPkValue());
        LocalCacheKey tplKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAsstdimmaptype", ad.getPkValue());
        DapLocalCache4H.put(dapKey, "stale");
        DapLocalCache4H.put(tplKey, "stale");
        assertTrue(OperationServiceHelper.executeOperate("save", "ai_asstdimmaptype", new Object[]{ad.getPkValue()}, null).isSuccess());
        assertEquals("该多维匹配模板被凭证模板“T01”引用，修改后请检查这些凭证模板。", stored(ad).getString("abnormalscan"));
        assertNull(DapLocalCache4H.get(dapKey));
        assertNull(DapLocalCache4H.get(tplKey));

        assertTrue(OperationServiceHelper.executeOperate("marknormal", "ai_asstdimmaptype", new Object[]{ad.getPkValue()}, null).isSuccess());
        assertNull(stored(ad).getString("abnormalscan"));
    }

    @Test
    void asstDimMapTypeRefusesRepeatedAndEmptyFactorRows() {
        // only as many slots as there are field mappings count: basefactor2 is not read
        DynamicObject repeated = mapType("ai_asstdimmaptype", new Object[]{"basefactor0", cust1, "basefactor2", cust1},
                new Object[]{"basefactor0", cust1, "basefactor2", cust2});
        // Only the two mapped slots are read, so in repeated both rows compare as cust1 with an
        // empty asstfactor0; in empty, row 2 sets only the unread basefactor2 and so has no
        // factor.
        DynamicObject empty = mapType("ai_asstdimmaptype", new Object[]{"basefactor0", cust1}, new Object[]{"basefactor2", cust2});
        OperationResult result = save("ai_asstdimmaptype", repeated, empty);
        // Each template's message comes in save order, and the result is not a success.
        assertEquals(Arrays.asList("第“2”行影响因素组合已存在。", "第“2”行存在无影响因素的无效数据。"), messages(result));
        assertFalse(result.isSuccess());
    }
}
