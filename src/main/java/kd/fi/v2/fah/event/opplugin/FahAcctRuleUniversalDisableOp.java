/*
 * Disabling account rules writes status "0" to both the event rules and the account rules that
 * share the source bill types of the disabled records. Both writes happen inside one transaction
 * handle obtained through TX.required.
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
 * 核算规则 - 停用操作插件
 *
 */
public class FahAcctRuleUniversalDisableOp extends AbstractOperationServicePlugIn {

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
        // srcbilltype.id is read as a string. Several rules with the same bill type give one
        // entry, so each type is updated once.
        Set<String> billTypes = new HashSet<>(entities.length);
        for (DynamicObject entity : entities) {
            String billType = entity.getString("srcbilltype.id");
            billTypes.add(billType);
        }
        // 更新事件规则
        try (TXHandle txHandle = TX.required()) {
            try {
                FahAcctRuleUniversalDao.updateEvtRuleStatus(billTypes, "0");
                // 更新核算规则
                FahAcctRuleUniversalDao.updateAcctRuleStatus(billTypes, "0");
            } catch (Exception e1) {
                // markRollback comes before the rethrow, so a failure in either update undoes
                // both, and the event rule and account rule status stay in step.
                txHandle.markRollback();
                throw e1;
            }
        }
    }
}
