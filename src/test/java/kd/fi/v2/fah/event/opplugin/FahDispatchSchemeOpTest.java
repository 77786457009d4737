/*
 * Exercises the save and delete operations of the event dispatch scheme end to end against a fresh
 * database. Each test builds a scheme whose cfgjson is assembled from grp and rule, runs the
 * operation through OperationServiceHelper, then reads the resulting rows back. Most reads go
 * through the sql helper, which flattens the selected columns of each row into one colon-joined
 * string, so whole tables compare as lists of strings. lines renders dispatch lines as
 * group:zone:condition:rule, ordered by group and then by rule, so expected lists must follow that
 * order.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

class FahDispatchSchemeOpTest {

    private static final String ENTITY = "fah_evt_dispatch_scheme";

    /**
     * Org ids created in setup; the first test lists org1 twice in its orgs array to check that
     * duplicates collapse into one row.
     */
    private long org1;
    private long org2;

    @BeforeEach
    void freshDb() {
        freshDatabase();
        // Both source bill types are stored as entity objects so that the ar_finarbill and
        // ap_finapbill values used as group and srcbilltype below exist as entity records.
        store("bos_entityobject", "id", "ar_finarbill", "number", "ar_finarbill");
        store("bos_entityobject", "id", "ap_finapbill", "number", "ap_finapbill");
        org1 = store("bos_org", "number", "O1").getLong("id");
        org2 = store("bos_org", "number", "O2").getLong("id");
    }

    @Test
    void saveDropsRulesOfOtherAreasAndStoresOrgsLinesAndFlags() {
        // After the save, only the rule whose srcbilltype equals the scheme's group (ar_finarbill)
        // is expected to have createevtflag set to "1". The ap_finapbill rule stays null.
        long universal = store("fah_acctrule_universal", "srcbilltype", "ar_finarbill").getLong("id");
        long other = store("fah_acctrule_universal", "srcbilltype", "ap_finapbill").getLong("id");
        DynamicObject scheme = record(ENTITY, "number", "DS01", "name", "分流", "group", "ar_finarbill", "cfgjson", "{\"orgs\":[" + org1 + "," + org2
                + "," + org1 + "],\"batchId\":\"b1\",\"eventGenRuleGrps\":[" + grp(11, "entryA", 501, rule(1, "R1", "entryA") + ","
                + rule(2, "R2", "entryB")) + "," + grp(12, "entryA", 0, rule(3, "R3", "entryA")) + "],"
                + "\"entryConditionData\":[{\"id\":501,\"zone\":\"entryA\",\"conditionId\":77}]}");

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{scheme}, null);

        // The message lists each removed rule by name; here that is only R2.
        assertEquals("以下事件规则的单据区域与分流规则行的单据区域不一致，已自动移除：R2。请重新打开单据查看最新数据。", result.getMessage());
        long id = (Long) result.getSuccessPkIds().get(0);
        assertEquals(Arrays.asList("11:entryA:501:1", "12:entryA:0:3"), lines(id));
        // Only condition entry 501 is written, with its conditionId 77 stored as fconditionid.
        assertEquals(Arrays.asList("501:77"), sql("select fid, fconditionid from t_fah_evt_dispatch_cond where fschemeid = ? order by fid", id, "fid", "fconditionid"));
        // orgs holds org1, org2, org1, and the test expects one org row per distinct org in
        // first-seen order, keyed by the scheme id and this entity number.
        assertEquals(Arrays.asList(org1, org2), QueryServiceHelper.query("fah_valmap_type_org", "org", new QFilter("maptype", "=", id)
                .and(new QFilter("entitynumber", "=", ENTITY)).toArray(), "org").stream().map(r -> r.getLong("org")).collect(Collectors.toList()));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(universal, "fah_acctrule_universal").getString("createevtflag"));
        assertNull(BusinessDataServiceHelper.loadSingle(other, "fah_acctrule_universal").getString("createevtflag"));
    }

    @Test
    void saveKeepsOnlyZonesWithValuesConditionsOrConditionTypeAndClearsUnusedConditions() {
        // The scheme is stored first so that its id exists before lines and conditions are
        // inserted directly, as if left by an earlier save.
        DynamicObject scheme = store(ENTITY, "number", "DS01", "group", "ar_finarbill");
        long id = scheme.getLong("id");
        insertLine(id, "b1", 11, "entryA", 0, 1);
        insertLine(id, "b1", 12, "entryB", 0, 2);
        insertLine(id, "b2", 13, "entryB", 0, 3);
        // Conditions 502 and 503 have no conditionid and are absent from entryConditionData, so
        // the save is expected to delete them and keep only 501.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_evt_dispatch_cond (fid, fschemeid) values (502, ?), (503, ?)", new Object[]{id, id});
        // Group 12 (entryB) now has an empty rule list, so its old line for rule 2 must disappear.
        scheme.set("cfgjson", "{\"batchId\":\"b1\",\"eventGenRuleGrps\":[" + grp(11, "entryA", 501, rule(1, "R1", "entryA")) + ","
                + grp(12, "entryB", 0, "") + "],\"entryConditionData\":[{\"id\":501,\"zone\":\"entryA\",\"conditionId\":77}]}");
        // entryA has a rule and condition 501, entryB has neither, entryC has type "2", and entryD
        // carries its own fieldSettings. Only entryB is expected to be dropped, which leaves
        // indexes 1, 3 and 4.
        scheme.set("fieldsetting", "[{\"index\":\"1\",\"zone\":\"entryA\",\"type\":\"1\"},{\"index\":\"2\",\"zone\":\"entryB\",\"type\":\"1\"},"
                + "{\"index\":\"3\",\"zone\":\"entryC\",\"type\":\"2\"},{\"index\":\"4\",\"zone\":\"entryD\",\"type\":\"1\",\"fieldSettings\":[{\"f\":1}]}]");

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{scheme}, null);

        // No rule is removed in this save, so no message is returned.
        assertNull(result.getMessage());
        String fieldSetting = BusinessDataServiceHelper.loadSingle(id, ENTITY).getString("fieldsetting");
        assertEquals(Arrays.asList("1", "3", "4"), JSON.parseArray(fieldSetting).stream()
                .map(z -> JSON.parseObject(z.toString()).getString("index")).collect(Collectors.toList()));
        // The third kept zone is entryD, and its fieldSettings must come back unchanged.
        assertEquals("[{\"f\":1}]", JSON.parseArray(fieldSetting).getJSONObject(2).getString("fieldSettings"));
        assertEquals(Arrays.asList("11:entryA:501:1", "13:entryB:0:3"), lines(id));
        assertEquals(Arrays.asList("501:77"), sql("select fid, fconditionid from t_fah_evt_dispatch_cond where fschemeid = ? order by fid", id, "fid", "fconditionid"));
    }

    @Test
    void deleteRemovesTheSchemeWithItsDispatchData() {
        // Both schemes share org1, group 11 and rule 1 and differ only in their condition entry
        // id. Deleting one of them shows that rows are removed by scheme, not by shared values.
        List<Long> ids = new ArrayList<>();
        for (String number : Arrays.asList("DS01", "DS02")) {
            DynamicObject scheme = record(ENTITY, "number", number, "group", "ar_finarbill", "cfgjson", "{\"orgs\":[" + org1 + "],\"batchId\":\"b1\","
                    + "\"eventGenRuleGrps\":[" + grp(11, "entryA", 501, rule(1, "R1", "entryA")) + "],\"entryConditionData\":[{\"id\":"
                    + (number.equals("DS01") ? 501 : 601) + "}]}");
            OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{scheme}, null);
            ids.add(scheme.getLong("id"));
        }

        // Only DS01 is deleted; its pk is the id collected in the loop.
        OperationResult result = OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{ids.get(0)}, null);

        assertEquals(Arrays.asList(ids.get(0)), result.getSuccessPkIds());
        assertNull(BusinessDataServiceHelper.loadSingle(ids.get(0), ENTITY));
        assertEquals(Arrays.asList(), lines(ids.get(0)));
        assertEquals(Arrays.asList(), sql("select fid from t_fah_evt_dispatch_cond where fschemeid = ?", ids.get(0), "fid"));
        // The org table must keep only DS02's rows, so every distinct fmaptype left must equal
        // DS02's id.
        assertEquals(Arrays.asList(ids.get(1)), sql("select distinct fmaptype from t_fah_valmap_type_org", null, "fmaptype").stream()
                .map(Long::valueOf).collect(Collectors.toList()));
        assertEquals(Arrays.asList("11:entryA:501:1"), lines(ids.get(1)));
    }

    private static String grp(long id, String zone, long condition, String rules) {
        return "{\"id\":" + id + ",\"zone\":\"" + zone + "\",\"conditionEntryId\":" + condition + ",\"targetEvtGenRules\":[" + rules + "]}";
    }

    /**
     * On save, sourceEntry is compared with the zone of the enclosing group, and a mismatch drops
     * the rule.
     */
    private static String rule(long id, String name, String sourceEntry) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"sourceEntry\":\"" + sourceEntry + "\"}";
    }

    /**
     * Writes a dispatch line directly with a newly generated id, outside the save operation, to
     * set up pre-existing lines.
     */
    private static void insertLine(long scheme, String batch, long group, String zone, long condition, long rule) {
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_evt_dispatch_line (fid, fschemeid, fbatchid, fgroupid, fzone, fcondentryid, fevtruleid)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{DB.genLongIds("t", 1)[0], scheme, batch, group, zone, condition, rule});
    }

    private static List<String> lines(long scheme) {
        return sql("select fgroupid, fzone, fcondentryid, fevtruleid from t_fah_evt_dispatch_line where fschemeid = ? order by fgroupid, fevtruleid", scheme,
                "fgroupid", "fzone", "fcondentryid", "fevtruleid");
    }

    /** The selected columns of each row, joined by ":". */
    private static List<String> sql(String sql, Object param, String... columns) {
        List<String> rows = new ArrayList<>();
        // A null param runs the statement with no bind values. Try-with-resources closes the
        // DataSet once every row has been read.
        try (DataSet ds = DB.queryDataSet("test", FAHCommonConstant.AI, sql, param == null ? new Object[0] : new Object[]{param})) {
            ds.forEach(row -> rows.add(Arrays.stream(columns).map(row::getString).collect(Collectors.joining(":"))));
        }
        return rows;
    }
}
