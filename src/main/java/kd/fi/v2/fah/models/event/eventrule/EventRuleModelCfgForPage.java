/*
 * The event rule page's configuration as sent in fah_evt_gen_rule.cfgjson: the value settings of the
 * rule's line fields.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.util.ArrayList;
import java.util.List;

public class EventRuleModelCfgForPage {

    // 取值设置
    private List<DynamicExtractFieldValueSetData> collections = new ArrayList<>();

    public List<DynamicExtractFieldValueSetData> getCollections() {
        return collections;
    }

    public void setCollections(List<DynamicExtractFieldValueSetData> collections) {
        this.collections = collections == null ? new ArrayList<>() : collections;
    }
}
