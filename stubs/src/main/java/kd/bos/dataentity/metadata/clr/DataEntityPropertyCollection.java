/*
 * Stand-in for the host platform: the properties of a data entity type, in declaration order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    private static final long serialVersionUID = 1L;

    /** The entry and multi-select properties. */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> out = new ArrayList<>();
        for (DynamicProperty p : this) {
            if (p instanceof ICollectionProperty) {
                out.add((ICollectionProperty) p);
            }
        }
        return out;
    }
}
