/*
 * The runtime model of a stored event rule (事件规则运行配置), built from fah_evt_gen_rule, its lines
 * and its value settings by EventRuleModelCfgCacheService. EventRuleSaveOp keeps its JSON as the
 * backup of a changed rule.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plain mutable holder with no validation: each setter stores its argument as given, and the two
 * lists are the only object fields that start non-null.
 */
public class EventRuleModelCfg {

    private Long id;
    private String number;
    private String name;
    // 数据状态 A 保存 / C 发布
    private String status;
    // 使用状态
    private String enable;
    // 来源单据
    private String srcBillType;
    /**
     * A primitive, so it reads false until setNeedAcct is called.
     */
    private boolean needAcct;
    private Date bookedDate;
    /**
     * Starts empty so a rule built without lines iterates as having none. setLines replaces this
     * list with the caller's own list rather than copying it.
     */
    private List<EventRuleLineCfg> lines = new ArrayList<>();
    // 取值设置
    private List<DynamicExtractFieldValueSetData> valueSets = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The usage state is kept as text, unlike the boolean enable of EventRuleLineCfg, so callers
     * compare its value rather than test a flag.
     */
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public boolean isNeedAcct() {
        return needAcct;
    }

    public void setNeedAcct(boolean needAcct) {
        this.needAcct = needAcct;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public List<EventRuleLineCfg> getLines() {
        return lines;
    }

    public void setLines(List<EventRuleLineCfg> lines) {
        this.lines = lines;
    }

    public List<DynamicExtractFieldValueSetData> getValueSets() {
        return valueSets;
    }

    /**
     * Unlike EventRuleModelCfgForPage.setCollections, there is no null guard here: passing null
     * makes getValueSets return null.
     */
    public void setValueSets(List<DynamicExtractFieldValueSetData> valueSets) {
        this.valueSets = valueSets;
    }
}
