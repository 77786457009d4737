/*
 * Stores the applicable orgs of an owner record in fah_valmap_type_org: one row per org, keyed by
 * the owner's id (maptype) and entity name (entitynumber).
 */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MappingValueDaoImpl implements MappingValueDao {

    private static final String ENTITY = "fah_valmap_type_org";

    @Override
    public void saveValMapOrg(List<Long> orgs, Long ownerId, String ownerEntityNumber) {
        // The owner's existing rows are deleted first, so a null or empty list clears all of the
        // owner's orgs and a non-empty list replaces them instead of adding to them.
        QFilter owner = new QFilter("maptype", "=", ownerId).and(new QFilter("entitynumber", "=", ownerEntityNumber));
        DeleteServiceHelper.delete(ENTITY, owner.toArray());
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        // 去掉重复和空的组织
        Set<Long> orgIds = new LinkedHashSet<>(orgs);
        // Null and 0 are dropped as unset ids, and the LinkedHashSet keeps first-seen order: for
        // example, [5, 5, null, 0, 7] becomes rows for 5 then 7.
        orgIds.remove(null);
        orgIds.remove(0L);
        List<DynamicObject> rows = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("maptype", ownerId);
            row.set("entitynumber", ownerEntityNumber);
            row.set("org", orgId);
            rows.add(row);
        }
        // All the new rows go in one save call, and each carries the same owner id and entity name
        // as the delete filter above.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
