/*
 * What the dispatch-scheme page sends in fah_evt_dispatch_scheme.cfgjson: the rule lines with their
 * event rules, the applicable orgs, the page's batch of dispatch data and the branch conditions.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;

public class FahDispatchSchemeSaveDTO {

    /** 分流规则行 */
    private List<EventGenRuleGrp> eventGenRuleGrps = new ArrayList<>();
    /** 适用组织ID */
    private List<Long> orgs = new ArrayList<>();
    /** 分流数据批次 */
    private String batchId;
    /** 分路条件 */
    private List<EntryCondition> entryConditionData = new ArrayList<>();

    public List<EventGenRuleGrp> getEventGenRuleGrps() {
        return eventGenRuleGrps;
    }

    public void setEventGenRuleGrps(List<EventGenRuleGrp> eventGenRuleGrps) {
        this.eventGenRuleGrps = eventGenRuleGrps == null ? new ArrayList<>() : eventGenRuleGrps;
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public List<EntryCondition> getEntryConditionData() {
        return entryConditionData;
    }

    public void setEntryConditionData(List<EntryCondition> entryConditionData) {
        this.entryConditionData = entryConditionData == null ? new ArrayList<>() : entryConditionData;
    }

    /** A branch condition (分路条件) of a zone, referenced by rule lines through its id. */
    public static class EntryCondition {

        /** 分路条件ID，分流规则行以此引用 */
        private Long id;
        /** 单据区域 */
        private String zone;
        /** 所用的条件设置（fah_mulcondition）ID，0 或空表示只有表达式 */
        private Long conditionId;
        /** 条件表达式配置 */
        private String expression;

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

        public Long getConditionId() {
            return conditionId;
        }

        public void setConditionId(Long conditionId) {
            this.conditionId = conditionId;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }
    }
}
