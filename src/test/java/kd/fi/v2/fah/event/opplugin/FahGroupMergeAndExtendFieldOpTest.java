/*
 * Covers two small operations: the delete of group merge records, which must refuse system-preset
 * ones, and the save of account extend fields, which must trim the number and the voucher field.
 * Both tests set up data, run executeOperate, then query the stored state.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FahGroupMergeAndExtendFieldOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    @Test
    void groupMergeDeleteRefusesPresetRecordsAndDeletesOthers() {
        DynamicObject preset = record("fah_group_merge", "number", "GM1", "issystem", true);
        DynamicObject own = record("fah_group_merge", "number", "GM2");
        // Both records are saved directly so that their pks exist before the delete operation
        // runs.
        SaveServiceHelper.save(new DynamicObject[]{preset, own});

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_group_merge",
                new Object[]{preset.getPkValue(), own.getPkValue()}, null);

        // Exactly one error is expected, on the preset record. The other pk is deleted in the same
        // call.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(preset.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("系统预置数据不能删除。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(QueryServiceHelper.exists("fah_group_merge", preset.getPkValue()));
        assertFalse(QueryServiceHelper.exists("fah_group_merge", own.getPkValue()));
    }

    @Test
    void extendFieldSaveStoresNumberAndVoucherFieldTrimmed() {
        // The save operation is expected to strip the leading and trailing spaces around both
        // values.
        DynamicObject field = record("fah_acctextendfield", "number", "  EXT01 ", "voucherfield", " fexpand1  ");

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_acctextendfield", new DynamicObject[]{field}, null);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "fah_acctextendfield");
        assertEquals("EXT01", stored.getString("number"));
        assertEquals("fexpand1", stored.getString("voucherfield"));
    }
}
