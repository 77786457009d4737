/*
 * Checks an event rule before it is published. It requires an accounting date when accounting is
 * needed and at least one event line, checks relation-carry consistency against stored rules, and
 * requires enabled business-dimension fields to have custom values. validateEventRule runs the
 * simple checks first and then the two deeper checks. No check stops the others, so one entity can
 * collect several messages. The relation check gathers line-type ids and referenced rule ids from
 * the relation sub-rows, then queries fah_evt_gen_rule three times. These queries find rules that
 * carry from this rule, referenced rules that themselves carry, and mutual carrying.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.util.FahEventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 
 * 功能描述：
 * 事件规则发布校验，含分录'事件行类型配置'是否填写自定义取值的校验
 *
 */
public class EventRulePublishValidator extends AbstractValidator {

    private static final String EVENT_RULE_LINE = "evtrule_line";
    private static final String RELATION_ENTITY = "relationentity";
    private static final String ENTRY_LINETYPE_ID = "entry_linetype_id";

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            validateEventRule(extendedDataEntity);
        }
    }

    private void validateEventRule(ExtendedDataEntity entity) {
        Boolean needAcct = (Boolean) entity.getValue("needacct");
        if (needAcct && StringUtils.isEmpty(entity.getValue("bookeddate"))) {
            this.addErrorMessage(entity, ResManager.loadKDString("请按要求填写“记账日期”。",
                    "EventRulePublishValidator_1", "fi-ai-opplugin", new Object[0]));
        }
        DynamicObjectCollection evtRuleLines = (DynamicObjectCollection) entity.getValue(EVENT_RULE_LINE);
        // An empty line collection adds an error but does not return. Each later check re-reads
        // the lines and returns early when they are empty, so no further messages follow.
        if (CollectionUtils.isEmpty(evtRuleLines)) {
            this.addErrorMessage(entity, ResManager.loadKDString("至少录入一行事件行。",
                    "EventRulePublishValidator_2", "fi-ai-opplugin", new Object[0]));
        }

        // 校验事件规则的关联携带
        validateEventRuleRelation(entity);
        // 校验业务维度取值
        validateEventRuleBizDim(entity);
    }

    /**
     * 校验业务维度取值
     *
     * @param entity
     */
    private void validateEventRuleBizDim(ExtendedDataEntity entity) {
        DynamicObjectCollection entryEntity = entity.getDataEntity().getDynamicObjectCollection(EVENT_RULE_LINE);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Each map key fills the event-line row placeholder, and its set, joined with commas,
        // fills the sub-row placeholder. All entries go into one message, separated by newlines.
        Map<Integer, LinkedHashSet<String>> messageMap = FahEventRuleUtils.getErrorMsg(entryEntity);
        if (!messageMap.isEmpty()) {
            StringBuilder message = new StringBuilder();
            for (Map.Entry<Integer, LinkedHashSet<String>> entry : messageMap.entrySet()) {
                message.append(String.format(
                        ResManager.loadKDString(
                                "事件行类型配置第%1$d行，业务维度取值第%2$s行下存在启用字段没有填写“自定义取值”，请填写。",
                                "EventRulePublishValidator_3", "fi-ai-opplugin", new Object[0]),
                        entry.getKey(), String.join(",", entry.getValue())));
                message.append("\n");
            }
            addErrorMessage(entity, message.toString());
        }
    }

    /**
     * 校验事件规则的关联携带是否合法
     *
     * @param entity
     */
    private void validateEventRuleRelation(ExtendedDataEntity entity) {
        DynamicObjectCollection evtRuleLines = (DynamicObjectCollection) entity.getValue(EVENT_RULE_LINE);
        if (CollectionUtils.isEmpty(evtRuleLines)) {
            return;
        }

        // Line-type ids are collected from the lines with at least one relation sub-row that names
        // a rule; rule ids come from those non-null evtrule_rel references.
        Set<Long> eventLineTypeIds = new HashSet<>(10);
        Set<Long> eventRuleIds = new HashSet<>(10);
        DynamicObjectCollection relationSubEntry;
        DynamicObject evtRuleRel;
        for (DynamicObject evtRuleLine : evtRuleLines) {
            relationSubEntry = evtRuleLine.getDynamicObjectCollection(RELATION_ENTITY);
            if (!relationSubEntry.isEmpty()) {
                for (DynamicObject relationSub : relationSubEntry) {
                    evtRuleRel = relationSub.getDynamicObject("evtrule_rel");
                    if (null != evtRuleRel) {
                        eventLineTypeIds.add(evtRuleLine.getLong(ENTRY_LINETYPE_ID));
                        eventRuleIds.add(evtRuleRel.getLong("id"));
                    }
                }
            }
        }

        // When no rule is referenced there is nothing to carry from, so all three cross-rule
        // queries are skipped.
        if (eventRuleIds.isEmpty()) {
            return;
        }

        // 已作为关联携带规则而被其他事件规则设置为关联携带规则的，不允许再关联 其他携带规则
        Object ruleId = entity.getBillPkId();
        // The first query finds stored rules whose relation sub-rows point at this rule on one of
        // the line types this rule also carries on. Each match means this rule is already a carry
        // source for that line type, so it may not carry from other rules itself.
        QFilter qFilter = new QFilter("evtrule_line.relationentity.evtrule_rel", "=", ruleId).and(
                new QFilter("evtrule_line.entry_linetype", "in", eventLineTypeIds));
        DynamicObjectCollection rulesRelationCurrentRule = QueryServiceHelper.query("fah_evt_gen_rule",
                "number,name,evtrule_line.entry_linetype.number,evtrule_line.entry_linetype.name", qFilter.toArray());
        if (!rulesRelationCurrentRule.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (DynamicObject rule : rulesRelationCurrentRule) {
                msg.append(String.format(ResManager.loadKDString(
                        "事件行类型（%1$s，%2$s）已被事件规则（%3$s，%4$s）设置为关联携带，不允许再关联其他事件规则。",
                        "EventRulePublishValidator_4", "fi-ai-opplugin", new Object[0]),
                        rule.getString("evtrule_line.entry_linetype.number"),
                        rule.getString("evtrule_line.entry_linetype.name"), rule.getString("number"),
                        rule.getString("name")));
                // Each match gets its own line, and all matches are reported together as one error
                // message.
                msg.append("\r\n");
            }
            this.addErrorMessage(entity, msg.toString());
        }

        // 已关联携带关联携带规则的，不允许被其他事件规则设置为关联携带规则
        qFilter = new QFilter("id", "in", eventRuleIds).and(
                new QFilter("evtrule_line.entry_linetype", "in", eventLineTypeIds)).and(
                new QFilter("evtrule_line.relation", "!=", ' '));
        // The second query finds referenced rules whose lines of the same line types have a
        // relation value different from a single space, ordered by line seq. Such a rule already
        // carries its own value, so it may not serve as a carry source.
        DynamicObjectCollection rules = QueryServiceHelper.query("fah_evt_gen_rule",
                "number,name,evtrule_line.entry_linetype.number,evtrule_line.entry_linetype.name", qFilter.toArray(),
                "evtrule_line.seq");
        if (!rules.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (DynamicObject rule : rules) {
                msg.append(String.format(ResManager.loadKDString(
                        "事件规则（%1$s，%2$s）的事件行类型（%3$s，%4$s）取值同样为关联携带，不允许再被关联。",
                        "EventRulePublishValidator_5", "fi-ai-opplugin", new Object[0]),
                        rule.getString("number"), rule.getString("name"),
                        rule.getString("evtrule_line.entry_linetype.number"),
                        rule.getString("evtrule_line.entry_linetype.name")));
                msg.append("\r\n");
            }
            this.addErrorMessage(entity, msg.toString());
        }

        // 不允许设置从事件规则(x)获取事件规则(y)的关联携带科目，如果已设置从事件规则(y)关联携带科目
        qFilter = new QFilter("evtrule_line.relationentity.evtrule_rel", "=", ruleId).and(new QFilter("id", "in",
                eventRuleIds));
        // The third query detects mutual carrying: a referenced rule that itself points back at
        // this rule. Unlike the first query it is not limited to line types, and queryOne reports
        // only one rule even if several match.
        DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,name", qFilter.toArray());
        if (null != rule) {
            // The current rule's own number and localized name fill the third and fourth
            // placeholders, which the pattern uses twice.
            ILocaleString name = entity.getDataEntity().getLocaleString("name");
            String number = entity.getDataEntity().getString("number");
            String msg = String.format(ResManager.loadKDString(
                    "事件规则（%1$s，%2$s）已设置从事件规则（%3$s，%4$s）关联携带科目，不允许再设置事件规则（%3$s，%4$s）获取事件规则（%1$s，%2$s）的关联携带科目。",
                    "EventRulePublishValidator_6", "fi-ai-opplugin", new Object[0]),
                    rule.getString("number"), rule.getString("name"), number, name.getLocaleValue());
            this.addErrorMessage(entity, msg);
        }
    }
}
