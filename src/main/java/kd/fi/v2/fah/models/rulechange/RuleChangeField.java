/*
 * One recorded difference: a header field (leaf) or an entry row (container) whose sonRevisionFields
 * hold the row's changed fields, each with its value before and after the change.
 */
package kd.fi.v2.fah.models.rulechange;

import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.constant.enums.revisionlog.ChangeType;

public class RuleChangeField {

    // 显示名，如 [名称] 或 [事件行类型配置]下第1行
    private final String name;
    // 是否为分录行节点
    private final boolean container;
    private String number;
    private String beforeValue;
    private String afterValue;
    private ChangeType changeType;
    private final List<RuleChangeField> sonRevisionFields = new ArrayList<>();

    public RuleChangeField(String name, boolean isContainer) {
        this.name = name;
        this.container = isContainer;
    }

    public String getName() {
        return name;
    }

    public boolean isContainer() {
        return container;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(String beforeValue) {
        this.beforeValue = beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(String afterValue) {
        this.afterValue = afterValue;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public void addField(RuleChangeField field) {
        sonRevisionFields.add(field);
    }

    public List<RuleChangeField> getSonRevisionFields() {
        return sonRevisionFields;
    }
}
