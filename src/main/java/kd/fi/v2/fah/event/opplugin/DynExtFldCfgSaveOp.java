/*
 * A save operation plug-in that adds number and name to the loaded fields and registers
 * DynExtFldCfgSaveValidator. Before the transaction, it deletes any stored dynamic field config
 * reported to share this entity's source page and number. It then flattens the enabled function
 * rows into the enablefunction text field.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.validate.DynExtFldCfgSaveValidator;

public class DynExtFldCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new DynExtFldCfgSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // 判断是否存在同名动态域，如果存在，则删除
            if (FahEventRuleCfgDAO.isExistsSameDynExtFldCfg(entity.getLong("id"), entity.getString("sourcepage"), entity.getString("number"))) {
                FahEventRuleCfgDAO.deleteDynExtFldCfg(entity.getString("sourcepage"), entity.getString("number"));
            }

            DynamicObjectCollection funcentries = (DynamicObjectCollection)entity.get("funcentry");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject funcentry : funcentries) {
                if (funcentry.getBoolean("func_enable")) {
                    // The zero-based index is taken from seq and joined with "|". For example,
                    // enabled rows with seq 1 and 3 give "0|2", and no enabled rows give an empty
                    // string.
                    int index = funcentry.getInt("seq") - 1;
                    sb.append(index).append("|");
                }
            }
            if(sb.length() > 0) {
                // Only the trailing separator is removed.
                sb.deleteCharAt(sb.lastIndexOf("|"));
            }
            entity.set("enablefunction", sb.toString());
        }
    }
}
