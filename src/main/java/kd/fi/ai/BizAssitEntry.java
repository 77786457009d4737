/*
 * The business assist values computed from one source-bill row, one per assist item, in item order.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

public class BizAssitEntry {

    private final List<BizAssit> bizAssits = new ArrayList<>();

    public void add(BizAssit bizAssit) {
        bizAssits.add(bizAssit);
    }

    public List<BizAssit> getBizAssits() {
        return bizAssits;
    }
}
