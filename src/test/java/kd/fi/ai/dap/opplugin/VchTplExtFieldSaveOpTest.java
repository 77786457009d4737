/*
 * Saving a voucher template extension field stores the record and removes the cached field list,
 * which the test first fills with a stale value.
 */
package kd.fi.ai.dap.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache4H;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class VchTplExtFieldSaveOpTest {

    @Test
    void saveStoresTheFieldAndDropsTheCachedFieldList() {
        freshDatabase();
        // The key of the cached field list that the save must clear.
        LocalCacheKey key = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadVchTplExtFields");
        DapLocalCache4H.put(key, "stale list");
        DynamicObject field = record("ai_vchtplextfield", "number", "F01");

        // No operate option is passed, so the save runs with defaults.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_vchtplextfield", new DynamicObject[]{field}, null);

        assertTrue(result.isSuccess());
        assertEquals("F01", BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ai_vchtplextfield").getString("number"));
        // Null shows that the save dropped the entry rather than leaving the stale value.
        assertNull(DapLocalCache4H.get(key));
    }
}
