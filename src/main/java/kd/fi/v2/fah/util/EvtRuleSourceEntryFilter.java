/*
 * Keeps a dispatch scheme's rule lines consistent with their event rules: an event rule made for
 * another bill area (单据区域) than its rule line's is taken out of the line.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.utils.StringUtils;

public class EvtRuleSourceEntryFilter {

    /**
     * Removes, in place, the target event rules whose bill area differs from their rule line's, and
     * returns the removed rules' names (the id when a rule has no name). A rule line without a bill
     * area keeps its rules.
     */
    public static Collection<String> filterGrpList(List<EventGenRuleGrp> grps) {
        List<String> removedNames = new ArrayList<>(4);
        if (grps == null) {
            return removedNames;
        }
        for (EventGenRuleGrp grp : grps) {
            String zone = StringUtils.trim(grp.getZone());
            if (StringUtils.isEmpty(zone) || grp.getTargetEvtGenRules() == null) {
                continue;
            }
            Iterator<EventGenRuleGrp.TargetEvtGenRule> it = grp.getTargetEvtGenRules().iterator();
            while (it.hasNext()) {
                EventGenRuleGrp.TargetEvtGenRule rule = it.next();
                if (!zone.equals(StringUtils.trim(rule.getSourceEntry()))) {
                    it.remove();
                    removedNames.add(StringUtils.isNotEmpty(rule.getName()) ? rule.getName() : String.valueOf(rule.getId()));
                }
            }
        }
        return removedNames;
    }
}
