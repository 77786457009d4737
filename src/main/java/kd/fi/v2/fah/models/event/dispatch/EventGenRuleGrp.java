/*
 * One dispatch rule line (分流规则行) of a dispatch scheme, as the scheme's cfgjson holds it: the bill
 * area it belongs to, the branch condition that selects it and the event rules it dispatches to.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.util.ArrayList;
import java.util.List;

public class EventGenRuleGrp {

    /** 分流规则行ID */
    private Long id;
    /** 单据区域（分区） */
    private String zone;
    /** 分路条件记录ID，0 或空表示无条件 */
    private Long conditionEntryId;
    /** 目标事件规则 */
    private List<TargetEvtGenRule> targetEvtGenRules = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Long getConditionEntryId() {
        return conditionEntryId;
    }

    public void setConditionEntryId(Long conditionEntryId) {
        this.conditionEntryId = conditionEntryId;
    }

    public List<TargetEvtGenRule> getTargetEvtGenRules() {
        return targetEvtGenRules;
    }

    public void setTargetEvtGenRules(List<TargetEvtGenRule> targetEvtGenRules) {
        this.targetEvtGenRules = targetEvtGenRules;
    }

    /** An event rule a rule line dispatches to, with the bill area (单据区域) it was made for. */
    public static class TargetEvtGenRule {

        /** 事件规则ID */
        private Long id;
        /** 事件规则名称 */
        private String name;
        /** 事件规则的单据区域 */
        private String sourceEntry;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSourceEntry() {
            return sourceEntry;
        }

        public void setSourceEntry(String sourceEntry) {
            this.sourceEntry = sourceEntry;
        }
    }
}
