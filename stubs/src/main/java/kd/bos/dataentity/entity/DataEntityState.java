/*
 * Stand-in for the host platform: the state of a data entity, i.e. the properties changed by
 * set() since it was loaded or last saved.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final List<IDataEntityProperty> changed = new ArrayList<>();

    public List<IDataEntityProperty> getBizChangedProperties() {
        return changed;
    }

    void setBizChanged(IDataEntityProperty p) {
        if (!changed.contains(p)) {
            changed.add(p);
        }
    }

    /** Forgets the changes (after a load or a save). */
    public void clear() {
        changed.clear();
    }
}
