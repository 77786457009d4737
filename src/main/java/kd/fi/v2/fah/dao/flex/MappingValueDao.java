/*
 * Data access for the value-mapping org relation (fah_valmap_type_org): the applicable orgs of a
 * record that owns such a relation.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.List;

public interface MappingValueDao {

    /** Replaces the applicable orgs of the owner record (its id and entity name) by these orgs. */
    void saveValMapOrg(List<Long> orgs, Long ownerId, String ownerEntityNumber);
}
