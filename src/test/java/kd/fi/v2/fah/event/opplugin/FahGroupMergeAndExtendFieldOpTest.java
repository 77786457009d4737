package kd.fi.v2.fah.event.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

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
    void freshDatabase() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @Test
    void groupMergeDeleteRefusesPresetRecordsAndDeletesOthers() {
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("fah_group_merge");
        preset.set("number", "GM1");
        preset.set("issystem", true);
        DynamicObject own = BusinessDataServiceHelper.newDynamicObject("fah_group_merge");
        own.set("number", "GM2");
        SaveServiceHelper.save(new DynamicObject[]{preset, own});

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_group_merge",
                new Object[]{preset.getPkValue(), own.getPkValue()}, null);

        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(preset.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("系统预置数据不能删除。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(QueryServiceHelper.exists("fah_group_merge", preset.getPkValue()));
        assertFalse(QueryServiceHelper.exists("fah_group_merge", own.getPkValue()));
    }

    @Test
    void extendFieldSaveStoresNumberAndVoucherFieldTrimmed() {
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject("fah_acctextendfield");
        field.set("number", "  EXT01 ");
        field.set("voucherfield", " fexpand1  ");

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_acctextendfield", new DynamicObject[]{field}, null);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "fah_acctextendfield");
        assertEquals("EXT01", stored.getString("number"));
        assertEquals("fexpand1", stored.getString("voucherfield"));
    }
}
