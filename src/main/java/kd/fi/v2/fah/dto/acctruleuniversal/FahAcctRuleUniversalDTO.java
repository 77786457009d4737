/*
 * The configuration of a universal accounting rule (fah_acctrule_universal.cfgjson): its source bill
 * type and, per event rule, the event information, event lines and accounting rule.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.LinkedHashMap;

public class FahAcctRuleUniversalDTO {

    /** 来源单据（bos_entityobject 的编码） */
    private String srcBillType;

    /** 事件规则编码 → 事件规则及其核算规则，按页面顺序 */
    private LinkedHashMap<String, FahAcctRuleInfo> evtRuleInfos = new LinkedHashMap<>();

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public LinkedHashMap<String, FahAcctRuleInfo> getEvtRuleInfos() {
        return evtRuleInfos;
    }

    public void setEvtRuleInfos(LinkedHashMap<String, FahAcctRuleInfo> evtRuleInfos) {
        this.evtRuleInfos = evtRuleInfos == null ? new LinkedHashMap<>() : evtRuleInfos;
    }
}
