/*
 * Drops the cached voucher-template extension field list once the save transaction ends, so later
 * readers do not get a list cached before this save.
 */
package kd.fi.ai.dap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache4H;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;

public class VchTplExtFieldSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //清除凭证模板表配置的扩展字段缓存
        DapLocalCache4H.remove(LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadVchTplExtFields"));
    }
}
