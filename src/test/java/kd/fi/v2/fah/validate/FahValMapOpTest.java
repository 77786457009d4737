/*
 * Tests validation and cascading deletes for value mapping master data: type groups, mapping
 * structures and mappings. Each test stores records, runs save or delete through
 * OperationServiceHelper, then checks both the messages returned by the shared messages helper and
 * what remains in the database. Refusals are expected when a group is level one or preset, or when
 * a structure or mapping is still referenced. Unreferenced records are expected to go together
 * with their dependent rows.
 */
package kd.fi.v2.fah.validate;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.messages;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FahValMapOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    /**
     * Runs the operation on the pk of the first object only; every caller passes exactly one
     * object.
     */
    private static OperationResult run(String op, String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{objs[0].getPkValue()}, null);
    }

    @Test
    void typeGroupSaveRefusesLevelOneAndPresetGroupsWithBothMessages() {
        // G1 is both level one and preset, so it should receive two separate errors. G2 is an
        // ordinary level-two group.
        DynamicObject both = store("fah_valmap_typegroup", "number", "G1", "level", 1, "issystem", true);
        DynamicObject plain = store("fah_valmap_typegroup", "number", "G2", "level", 2);
        // The renamed plain group must be saved while the preset one is refused in the same call.
        plain.set("number", "G2X");
        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_valmap_typegroup", new DynamicObject[]{both, plain}, null);
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(messages(result).contains("一级分组为系统预置的映射用途分类，不允许修改和保存。"));
        assertTrue(messages(result).contains("系统预置分组不能修改和保存。"));
        // The first error belongs to G1, and G2's rename reaches the database.
        assertEquals(both.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("G2X", BusinessDataServiceHelper.loadSingle(plain.getPkValue(), "fah_valmap_typegroup").getString("number"));
    }

    @Test
    void typeGroupDeleteRefusesLevelOnePresetAndUsedGroupsAndDeletesOthers() {
        DynamicObject used = store("fah_valmap_typegroup", "number", "G1", "level", 2);
        DynamicObject free = store("fah_valmap_typegroup", "number", "G2", "level", 2);
        DynamicObject both = store("fah_valmap_typegroup", "number", "G3", "level", 1, "issystem", true);
        // M1 references G1 through its group field, which is why G1 is refused.
        store("fah_valmap_typenew", "number", "M1", "group", used.getPkValue());
        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_valmap_typegroup",
                new Object[]{used.getPkValue(), free.getPkValue(), both.getPkValue()}, null);
        // Three errors are expected: one for the used group and two for the level-one preset G3.
        // G2 is deleted.
        assertEquals(3, result.getAllErrorOrValidateInfo().size());
        assertEquals("该分组下已维护业财数据映射，不能删除。", messages(result).get(0));
        assertTrue(messages(result).contains("一级分组为系统预置的映射用途分类，不允许删除。"));
        assertTrue(messages(result).contains("系统预置分组不能删除。"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), "fah_valmap_typegroup"));
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "fah_valmap_typegroup"));
    }

    @Test
    void strucDeleteNamesTheMappingThatUsesItAndCascadesOtherwise() {
        DynamicObject used = store("fah_valmap_struc", "number", "S1");
        DynamicObject free = store("fah_valmap_struc", "number", "S2");
        store("fah_valmap_typenew", "number", "M1", "struc", used.getPkValue());
        // Each structure has a child flex structure row linked by parentid, and only the free
        // structure's child should be deleted along with it.
        store("fah_flex_struc", "parentid", free.getPkValue(), "number", "C1");
        store("fah_flex_struc", "parentid", used.getPkValue(), "number", "C2");

        OperationResult refused = run("delete", "fah_valmap_struc", used);
        // The refusal names the number of the mapping that uses the structure.
        assertEquals("该映射结构定义被业财数据映射“M1”引用，不允许删除。", messages(refused).get(0));

        OperationResult deleted = run("delete", "fah_valmap_struc", free);
        assertTrue(deleted.isSuccess());
        assertFalse(QueryServiceHelper.exists("fah_valmap_struc", free.getPkValue()));
        assertFalse(QueryServiceHelper.exists("fah_flex_struc", new QFilter("parentid", "=", free.getPkValue()).toArray()));
        assertTrue(QueryServiceHelper.exists("fah_flex_struc", new QFilter("parentid", "=", used.getPkValue()).toArray()));
    }

    @Test
    void mappingDeleteNamesTemplatesThatMentionItAndCascadesOtherwise() {
        DynamicObject used = store("fah_valmap_typenew", "number", "M1");
        DynamicObject free = store("fah_valmap_typenew", "number", "M2", "issystem", false);
        DynamicObject preset = store("fah_valmap_typenew", "number", "M3", "issystem", true);
        // Both templates embed M1's pk in their fxml. The refusal lists both template numbers
        // joined by a comma.
        store("ai_vchtemplate", "number", "T01", "fxml", "<template><valmap>" + used.getPkValue() + "</valmap></template>");
        store("ai_vchtemplate", "number", "T02", "fxml", "<template><valmap>" + used.getPkValue() + "</valmap></template>");
        // M2's map values and org assignments are expected to be removed along with M2.
        store("fah_flex_mapval", "maptypeid", free.getPkValue());
        store("fah_valmap_type_org", "maptype", free.getPkValue());

        OperationResult refused = run("delete", "fah_valmap_typenew", used);
        assertEquals("该业财数据映射被凭证模板“T01,T02”引用，不允许删除。", messages(refused).get(0));
        // M3 has issystem true and is refused with the generic preset message.
        assertEquals("系统预置数据不能删除。", messages(run("delete", "fah_valmap_typenew", preset)).get(0));

        OperationResult deleted = run("delete", "fah_valmap_typenew", free);
        assertTrue(deleted.isSuccess());
        assertFalse(QueryServiceHelper.exists("fah_valmap_typenew", free.getPkValue()));
        assertFalse(QueryServiceHelper.exists("fah_flex_mapval", new QFilter("maptypeid", "=", free.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("fah_valmap_type_org", new QFilter("maptype", "=", free.getPkValue()).toArray()));
    }
}
