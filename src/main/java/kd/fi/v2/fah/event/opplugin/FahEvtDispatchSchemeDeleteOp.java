/*
 * After the delete transaction for dispatch schemes ends, the primary keys of the deleted schemes
 * are collected and their dispatch entries are removed through the DAO.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;

/**
 * @description:事件分流方案删除操作插件
 */
public class FahEvtDispatchSchemeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Keys are gathered first so the DAO is called once for all rows rather than once per
        // scheme.
        List<Object> pks = new ArrayList<>(entities.length);
        for (DynamicObject evt : entities) {
            pks.add(evt.getPkValue());
        }
        FahDispatchRuleDaoImpl.deleteEvtDispatchEntry(pks);
    }
}
