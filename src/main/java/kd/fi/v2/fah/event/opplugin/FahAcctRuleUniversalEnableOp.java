/*
 * Enabling account rules writes status "1" to the event rules and the account rules that match the
 * source bill types of the enabled records. Both updates run under one TX.required handle, so they
 * are committed or rolled back together.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;

/**
 * 核算规则 - 启用操作插件
 *
 */
public class FahAcctRuleUniversalEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("srcbilltype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        if (null == entities) {
            return;
        }
        // One entry per distinct bill type, taken from srcbilltype.id; duplicates from several
        // rules collapse.
        Set<String> billTypes = new HashSet<>(entities.length);
        for (DynamicObject entity : entities) {
            String billType = entity.getString("srcbilltype.id");
            billTypes.add(billType);
        }
        // 更新事件规则
        try (TXHandle txHandle = TX.required()) {
            try {
                FahAcctRuleUniversalDao.updateEvtRuleStatus(billTypes, "1");
                // 更新核算规则
                FahAcctRuleUniversalDao.updateAcctRuleStatus(billTypes, "1");
            } catch (Exception e1) {
                // If either update throws, the handle is marked for rollback and the same
                // exception reaches the caller, so neither status change remains.
                txHandle.markRollback();
                throw e1;
            }
        }
    }
}
