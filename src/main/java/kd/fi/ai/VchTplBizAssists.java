/*
 * The business assist items of one bill type (a JSON bean).
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

public class VchTplBizAssists {

    private List<VchTplAcctItemMap> itemClassMaps = new ArrayList<>();

    public List<VchTplAcctItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<VchTplAcctItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps == null ? new ArrayList<>() : itemClassMaps;
    }
}
