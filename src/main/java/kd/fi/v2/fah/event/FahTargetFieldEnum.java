/*
 * The target fields a condition setting can give values to: the accounting-rule fields selectable
 * in targetfieldoptions, the assist-accounting rows and the event-line condition. The number is the
 * field key stored in the targetentity rows (the same keys as the dynamic extension field
 * configuration); the code gives the order of the target rows.
 */
package kd.fi.v2.fah.event;

import kd.bos.dataentity.resource.ResManager;

public enum FahTargetFieldEnum {

    VOUCHERTYPE(1, "vouchertype", "凭证类型", "FahTargetFieldEnum_1"),
    CREATOR(2, "fcreator", "制单人", "FahTargetFieldEnum_2"),
    ATTACHMENT(3, "attachment", "附件数", "FahTargetFieldEnum_3"),
    REFERENCEINFORMATION(4, "referenceinformation", "参考信息", "FahTargetFieldEnum_4"),
    ACCOUNT(5, "account", "科目", "FahTargetFieldEnum_5"),
    SUMMARY(6, "summary", "摘要", "FahTargetFieldEnum_6"),
    /** 辅助核算，分录的 asstacttypeid 为辅助核算类型 */
    ASSTACCTTYPE(7, "assgrp", "辅助核算", "FahTargetFieldEnum_7"),
    CASHFLOWMAINITEM(8, "cashflowmainitem", "现金流量主表项目", "FahTargetFieldEnum_8"),
    CASHFLOWSUPITEM(9, "cashflowsupitem", "现金流量附表项目", "FahTargetFieldEnum_9"),
    /** 现金流量辅助核算，分录的 asstacttypeid 为辅助核算类型 */
    CASHITEM_ASSTACCTTYPE(10, "cashflowitemassgrp", "现金流量辅助核算", "FahTargetFieldEnum_10"),
    QUANTITY(11, "quantity", "数量", "FahTargetFieldEnum_11"),
    MEASUREMENT(12, "measurement", "计量单位", "FahTargetFieldEnum_12"),
    UNITPRICE(13, "unitprice", "单价", "FahTargetFieldEnum_13"),
    BIZNUMBER(14, "biznumber", "业务编号", "FahTargetFieldEnum_14"),
    EXPIREDATE(15, "expiredate", "到期日", "FahTargetFieldEnum_15"),
    EBIZDATE(16, "ebizdate", "业务日期", "FahTargetFieldEnum_16"),
    /** 业务事件分录条件，分录的 asstacttypeid 为分录类型 */
    EVT_LINE_CONDITION(17, "entry_condition", "分录条件", "FahTargetFieldEnum_17");

    private final int code;
    private final String number;
    private final String name;
    private final String resId;

    FahTargetFieldEnum(int code, String number, String name, String resId) {
        this.code = code;
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public int getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    /** The column caption shown to the user. */
    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-ai-opplugin");
    }

    /** The target field with this number (surrounding blanks ignored); null when there is none. */
    public static FahTargetFieldEnum findByNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        for (FahTargetFieldEnum field : values()) {
            if (field.number.equals(trimmed)) {
                return field;
            }
        }
        return null;
    }
}
