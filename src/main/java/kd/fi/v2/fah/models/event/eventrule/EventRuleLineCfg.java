/*
 * One event line (evtrule_line row) of the runtime model of an event rule: its line type, the field
 * config ids of its amounts, currencies and condition, its business-dimension combination and what
 * it carries from other rules.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventRuleLineCfg {

    private Long id;
    private int seq;
    // 事件行类型
    private Long lineTypeId;
    private boolean enable;
    // 字段 -> 取值分支 ID，如 entry_amountid、entry_currencyid2、entry_conditionid
    private Map<String, Long> fieldCfgIds = new LinkedHashMap<>();
    // 业务维度组合
    private Long bizDimId;
    // 关联携带
    private String relation;
    // 关联携带的来源事件规则
    private List<Long> relationRuleIds = new ArrayList<>();
    // 启用的业务维度取值的自定义取值 ID
    private List<Long> dimValueIds = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getLineTypeId() {
        return lineTypeId;
    }

    public void setLineTypeId(Long lineTypeId) {
        this.lineTypeId = lineTypeId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Map<String, Long> getFieldCfgIds() {
        return fieldCfgIds;
    }

    public void setFieldCfgIds(Map<String, Long> fieldCfgIds) {
        this.fieldCfgIds = fieldCfgIds;
    }

    public Long getBizDimId() {
        return bizDimId;
    }

    public void setBizDimId(Long bizDimId) {
        this.bizDimId = bizDimId;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public List<Long> getRelationRuleIds() {
        return relationRuleIds;
    }

    public void setRelationRuleIds(List<Long> relationRuleIds) {
        this.relationRuleIds = relationRuleIds;
    }

    public List<Long> getDimValueIds() {
        return dimValueIds;
    }

    public void setDimValueIds(List<Long> dimValueIds) {
        this.dimValueIds = dimValueIds;
    }
}
