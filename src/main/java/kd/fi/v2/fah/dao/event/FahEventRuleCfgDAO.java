/*
 * Data access for the configuration kept beside event rules and condition settings: their value
 * settings in fah_dyn_extfld_val.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FahEventRuleCfgDAO {

    /** Deletes every value setting owned by the rule or condition setting with this id. */
    public static void deleteDynExtFieldValueSet(long ownerId) {
        DeleteServiceHelper.delete("fah_dyn_extfld_val", new QFilter[]{new QFilter("ruleId", "=", ownerId)});
    }
}
