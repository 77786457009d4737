/*
 * One event rule of a universal accounting rule: the event information (header and lines) and its
 * accounting rule with one detail per accounting purpose.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class FahAcctRuleInfo {

    /**
     * One object holds both rules: the fields down to evtRuleLines describe the event rule, and
     * the acct* fields below describe its accounting rule.
     */
    private String evtRuleNumber;
    private OrmLocaleValue evtRuleMulName;
    /** 事件规则是否启用；停用的规则不校验 */
    private boolean evtEnable;
    /** 业务领域 id */
    private Long eventClass;
    /** 业务场景 id */
    private Long eventType;
    /** 单据区域（来源单据的分录标识） */
    private String sourceEntry;
    /** 业务组织（来源单据的字段） */
    private String bizOrg;
    /** 业务日期（来源单据的字段） */
    private String bizDate;
    /**
     * Starts empty, and setEvtRuleLines turns null into a new empty list, so callers that go
     * through the setter never get null back.
     */
    private List<FahEvtRuleLine> evtRuleLines = new ArrayList<>();

    private String acctRuleNumber;
    private OrmLocaleValue acctRuleMulName;
    /** 核算目的 id → 核算配置，按页面顺序 */
    private LinkedHashMap<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = new LinkedHashMap<>();

    public String getEvtRuleNumber() {
        return evtRuleNumber;
    }

    public void setEvtRuleNumber(String evtRuleNumber) {
        this.evtRuleNumber = evtRuleNumber;
    }

    public OrmLocaleValue getEvtRuleMulName() {
        return evtRuleMulName;
    }

    /**
     * Takes Object rather than OrmLocaleValue so that the page's locale map or plain text can be
     * set directly; toLocaleValue converts it.
     */
    public void setEvtRuleMulName(Object evtRuleMulName) {
        this.evtRuleMulName = toLocaleValue(evtRuleMulName);
    }

    public boolean isEvtEnable() {
        return evtEnable;
    }

    public void setEvtEnable(boolean evtEnable) {
        this.evtEnable = evtEnable;
    }

    public Long getEventClass() {
        return eventClass;
    }

    public void setEventClass(Long eventClass) {
        this.eventClass = eventClass;
    }

    public Long getEventType() {
        return eventType;
    }

    public void setEventType(Long eventType) {
        this.eventType = eventType;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBizDate() {
        return bizDate;
    }

    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }

    /**
     * Returns the live list, so adding or removing lines on the result changes this rule.
     */
    public List<FahEvtRuleLine> getEvtRuleLines() {
        return evtRuleLines;
    }

    public void setEvtRuleLines(List<FahEvtRuleLine> evtRuleLines) {
        this.evtRuleLines = evtRuleLines == null ? new ArrayList<>() : evtRuleLines;
    }

    public String getAcctRuleNumber() {
        return acctRuleNumber;
    }

    public void setAcctRuleNumber(String acctRuleNumber) {
        this.acctRuleNumber = acctRuleNumber;
    }

    public OrmLocaleValue getAcctRuleMulName() {
        return acctRuleMulName;
    }

    public void setAcctRuleMulName(Object acctRuleMulName) {
        this.acctRuleMulName = toLocaleValue(acctRuleMulName);
    }

    /**
     * Returns the live map; because it is a LinkedHashMap, iterating it gives the purposes in
     * insertion order.
     */
    public LinkedHashMap<Long, FahAcctRuleDetailInfo> getAcctRuleDetailInfos() {
        return acctRuleDetailInfos;
    }

    /**
     * Null becomes an empty map so the getter stays non-null; a non-null map is kept as the same
     * instance, not copied.
     */
    public void setAcctRuleDetailInfos(LinkedHashMap<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos) {
        this.acctRuleDetailInfos = acctRuleDetailInfos == null ? new LinkedHashMap<>() : acctRuleDetailInfos;
    }

    /**
     * The page sends a multi-language name as a locale → text object ({"zh_CN": "…"}) or as plain
     * text; both become an OrmLocaleValue.
     */
    private static OrmLocaleValue toLocaleValue(Object value) {
        // Null is returned as null, and a value that already is an OrmLocaleValue is returned as
        // the same instance.
        if (value == null || value instanceof OrmLocaleValue) {
            return (OrmLocaleValue) value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        // Only the zh_CN, zh_TW and en keys are read, each through toString, and any other key is
        // ignored; a missing key leaves that locale null, so {"zh_CN": "收入", "en": "Revenue"}
        // gives zh_CN 收入, zh_TW null and en Revenue.
        if (value instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) value;
            localeValue.setLocaleValue_zh_CN(texts.get("zh_CN") == null ? null : texts.get("zh_CN").toString());
            localeValue.setLocaleValue_zh_TW(texts.get("zh_TW") == null ? null : texts.get("zh_TW").toString());
            localeValue.setLocaleValue_en(texts.get("en") == null ? null : texts.get("en").toString());
        } else {
            // Any other value, such as a plain string, goes into zh_CN only, through toString, and
            // the other locales stay unset.
            localeValue.setLocaleValue_zh_CN(value.toString());
        }
        return localeValue;
    }
}
