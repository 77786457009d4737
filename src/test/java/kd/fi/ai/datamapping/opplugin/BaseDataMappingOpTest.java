/*
 * Tests the save and marknormal operations of base data mappings from fund-flow items to cash-flow
 * items. Save checks each mapping's entry rows and reports only the first failing row of each
 * mapping, by row number. It also writes an import text for each row, built from the row's slot
 * values, and sets abnormalscan when stored voucher templates name the mapping in their
 * DataMapping element; marknormal clears that note. The mapping helper builds an unsaved mapping
 * with one base-data slot and one assistant-data slot, then fills its entry rows.
 */
package kd.fi.ai.datamapping.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.messages;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BaseDataMappingOpTest {

    private Object flow1;
    private Object flow2;
    private Object cash1;
    private Object supplement;
    private Object group;
    private Object asst1;

    @BeforeEach
    void freshDb() {
        freshDatabase();
        flow1 = store("cas_fundflowitem", "number", "F01").getPkValue();
        flow2 = store("cas_fundflowitem", "number", "F02").getPkValue();
        cash1 = store("gl_cashflowitem", "number", "CF01", "type", "0").getPkValue();
        // Stored with type 3, unlike cash1 with type 0; rows that map to this item meet the
        // supplement check.
        supplement = store("gl_cashflowitem", "number", "CF09", "type", "3").getPkValue();
        group = store("bos_assistantdatagroup", "number", "G01").getPkValue();
        // Assistant data A01 in group G01; the group id also serves as the entity id of the
        // assistant slot.
        asst1 = store("bos_assistantdata_detail", "number", "A01", "group", group).getPkValue();
        store("bos_entityobject", "id", "gl_cashflowitem", "number", "gl_cashflowitem");
    }

    /**
     * Sets fields from name, value pairs; an odd count throws on the last name.
     */
    private static void set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
    }

    /** A fund-flow item to cash-flow item mapping with a source slot, an assistant-data slot and these rows. */
    private DynamicObject mapping(boolean byCustom, Object[]... rows) {
        // Declares two slots: srcdatamapping0 over the fund-flow item entity with datatype 0, and
        // assistsouce0 over the assistant data group with datatype 1.
        DynamicObject obj = record("ai_basedatamapping", "number", "DM01", "factorvalue_base", "cas_fundflowitem", "destbasedata", "gl_cashflowitem", "bycustom", byCustom);
        set(obj.getDynamicObjectCollection("fieldmapentry").addNew(), "fieldkey", "srcdatamapping0", "entityid", "cas_fundflowitem", "datatype", "0");
        set(obj.getDynamicObjectCollection("fieldmapentry").addNew(), "fieldkey", "assistsouce0", "entityid", String.valueOf(group), "datatype", "1");
        // Each row array is name, value pairs, for example srcdatamapping0, flow1,
        // destdatamapping, cash1.
        for (Object[] row : rows) {
            set(obj.getDynamicObjectCollection("entryentity").addNew(), row);
        }
        return obj;
    }

    /**
     * Reads from the database, so checks see what the save wrote rather than the object passed in.
     */
    private static DynamicObject stored(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "ai_basedatamapping");
    }

    private static OperationResult run(String op, Object pk) {
        return OperationServiceHelper.executeOperate(op, "ai_basedatamapping", new Object[]{pk}, null);
    }

    @Test
    void saveBuildsImportTextScansStoredMappingsAndMarksNormal() {
        // Row 1 fills both slots; row 2 fills only the source slot and maps to the supplement
        // item, which passes when bycustom is false.
        DynamicObject dm = mapping(false, new Object[]{"srcdatamapping0", flow1, "assistsouce0", asst1, "destdatamapping", cash1},
                new Object[]{"srcdatamapping0", flow2, "destdatamapping", supplement});
        assertTrue(OperationServiceHelper.executeOperate("save", "ai_basedatamapping", new DynamicObject[]{dm}, null).isSuccess());
        List<DynamicObject> rows = stored(dm.getPkValue()).getDynamicObjectCollection("entryentity");
        // Row 1's import text has one comma-separated part per slot, compared as sets so the order
        // of the parts does not matter; the assistant part carries G01:A01.
        assertEquals(new HashSet<>(Arrays.asList("cas_fundflowitem:F01", "[2]G01:A01")), new HashSet<>(Arrays.asList(rows.get(0).getString("bdinfoimport").split(","))));
        // With no assistant value, the assistant part ends at the colon.
        assertEquals(new HashSet<>(Arrays.asList("cas_fundflowitem:F02", "[2]G01:")), new HashSet<>(Arrays.asList(rows.get(1).getString("bdinfoimport").split(","))));
        // No template names the mapping yet, so no note is set.
        assertNull(stored(dm.getPkValue()).getString("abnormalscan"));

        // Two templates naming the mapping, with T02 stored first; the note still lists T01 before
        // T02.
        store("ai_vchtemplate", "number", "T02", "fxml", "<VCHTemplate><DataMapping>" + dm.getPkValue() + "</DataMapping></VCHTemplate>");
        store("ai_vchtemplate", "number", "T01", "fxml", "<VCHTemplate><DataMapping>" + dm.getPkValue() + "</DataMapping></VCHTemplate>");
        // Saving again by key runs the template scan on the stored mapping.
        assertTrue(run("save", dm.getPkValue()).isSuccess());
        assertEquals("该数据映射被凭证模板“T01,T02”引用，修改后请检查这些凭证模板。", stored(dm.getPkValue()).getString("abnormalscan"));

        // marknormal clears the note written by the scan.
        assertTrue(run("marknormal", dm.getPkValue()).isSuccess());
        assertNull(stored(dm.getPkValue()).getString("abnormalscan"));
    }

    @Test
    void eachMappingIsRefusedAtItsFirstFailingRow() {
        // Row 1 is valid, row 2 lacks a target and row 3 lacks a source; only row 2 is reported,
        // because checks stop at the first failing row.
        DynamicObject noDest = mapping(false, new Object[]{"srcdatamapping0", flow1, "destdatamapping", cash1}, new Object[]{"srcdatamapping0", flow2},
                new Object[]{"destdatamapping", cash1});
        // With bycustom true a supplement target is refused, while plainSupplement below shows the
        // same row passing with bycustom false.
        DynamicObject supplementDest = mapping(true, new Object[]{"srcdatamapping0", flow1, "destdatamapping", supplement});
        // A row with no source value in any slot.
        DynamicObject noSource = mapping(false, new Object[]{"destdatamapping", cash1});
        // the key keeps no slot, so the same source in another slot repeats it
        DynamicObject repeated = mapping(false, new Object[]{"srcdatamapping0", flow1, "destdatamapping", cash1},
                new Object[]{"srcdatamapping1", flow1, "destdatamapping", cash1});
        DynamicObject plainSupplement = mapping(false, new Object[]{"srcdatamapping0", flow1, "destdatamapping", supplement});

        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_basedatamapping",
                new DynamicObject[]{noDest, supplementDest, noSource, repeated, plainSupplement}, null);

        assertEquals(Arrays.asList("分录第2行，目标数据不可为空。", "分录第1行，在数据映射中不支持资金用途映射现金流量项目的补充资料。",
                "分录第1行，源数据不能都为空。", "分录第2行，已存在相同的一组源数据。"), messages(result));
        // Of the five mappings, only plainSupplement is saved.
        assertEquals(Arrays.asList(plainSupplement.getPkValue()), result.getSuccessPkIds());

        // With importtype 1, the same failing row is reported as row 6 instead of row 2.
        OperateOption imported = OperateOption.create();
        imported.setVariableValue("importtype", "1");
        result = OperationServiceHelper.executeOperate("save", "ai_basedatamapping", new DynamicObject[]{noDest}, imported);
        assertEquals(Arrays.asList("分录第6行，目标数据不可为空。"), messages(result));
    }
}
