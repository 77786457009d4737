/*
 * Runs after a voucher template is saved. It first moves the template's use-organization row to a
 * new organization when the caller passed one. It then refreshes the caches tied to each saved
 * template, keyed by the source bill reference that onPreparePropertys makes available.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description Dap凭证模板保存操作插件
 */
public class VchTemplateSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VchTemplateSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // fsourcebill.id is added here so endOperationTransaction can read it as the key for the
        // event config and template list caches.
        List<String> keys = e.getFieldKeys();
        keys.add("fsourcebill");
        keys.add("fsourcebill.id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //维护凭证模板使用组织关系表
        this.updateVchTemplate_U();

        DynamicObject[] tps = e.getDataEntities();
        // Each template's cached copy is dropped first, so getTemplate rebuilds it from the saved
        // fxml. The rebuilt template's event class then picks which DapConfig is reloaded and
        // stored back. Finally the template list cache for the source bill is removed.
        for (DynamicObject tp : tps) {
            DapCache.clearTemplateCache(tp.getLong("id"));
            VCHTemplate template = DapCache.getTemplate(tp.getLong("id"), tp.getString("fxml"));

            String entityKey =  tp.getString("fsourcebill.id");
            //刷新事件缓存
            DapConfig cfg = DapCache.getDapConfigCache(entityKey,template.getEventClassId());
            DapCache.loadingBizField(template, cfg);
            DapCache.updateDapConfigCache(entityKey, template.getEventClassId(), cfg);
            CacheKey key= CacheKey.getCacheKey(CacheModule.aiBuildVchWizard, "VchTemplateListCache", entityKey);
            LocalCacheHelper.remove(key);
        }
    }

    //多组织处理凭证模板
    private void updateVchTemplate_U(){
        OperateOption option = this.getOption();
        String oldOrgStr = option.containsVariable("oldOrg") ? option.getVariableValue("oldOrg") : "";
        String createOrgStr = option.containsVariable("createOrgId") ? option.getVariableValue("createOrgId") : "";
        String vchPkStr = option.containsVariable("vchPkId") ? option.getVariableValue("vchPkId") : "";
        logger.info("updateVchTemplate_U, oldOrg: {}, createOrg: {}, vchPk: {}", oldOrgStr, createOrgStr, vchPkStr);
        // An absent or zero oldOrg means no organization change, so nothing is updated. Otherwise
        // createOrgId and vchPkId are parsed as longs as well. Rows of t_ai_vchtemplate_U for this
        // template that point at oldOrg are then moved to createOrg.
        if (StringUtils.isEmpty(oldOrgStr)) {
            return;
        }
        long oldOrgId = Long.parseLong(oldOrgStr);
        if (oldOrgId == 0) {
            return;
        }
        long createOrgId = Long.parseLong(createOrgStr);
        long vchPkId = Long.parseLong(vchPkStr);
        String sql = "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{createOrgId, vchPkId, oldOrgId});
    }
}
