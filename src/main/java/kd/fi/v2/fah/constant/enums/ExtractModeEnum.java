/*
 * Value-getting modes (取数模式) a dynamic extension field can enable. The code is the zero-based
 * row position in the function entry (funcentry) of fah_dyn_extfld_cfg, so the constants are kept in
 * code order 0..11.
 */
package kd.fi.v2.fah.constant.enums;

public enum ExtractModeEnum {

    DEFAULT_VALUE(0, new MultiLangText("默认值", "ExtractModeEnum_0", "fi-ai-opplugin")),
    FIXED_VALUE(1, new MultiLangText("固定值", "ExtractModeEnum_1", "fi-ai-opplugin")),
    BILL_FIELD(2, new MultiLangText("单据字段", "ExtractModeEnum_2", "fi-ai-opplugin")),
    REFERENCE_FIELD(3, new MultiLangText("参考字段", "ExtractModeEnum_3", "fi-ai-opplugin")),
    EXPRESSION(4, new MultiLangText("表达式", "ExtractModeEnum_4", "fi-ai-opplugin")),
    PLUGIN(5, new MultiLangText("插件取值", "ExtractModeEnum_5", "fi-ai-opplugin")),
    DATA_MAPPING(6, new MultiLangText("数据映射", "ExtractModeEnum_6", "fi-ai-opplugin")),
    RELATION_CARRY(7, new MultiLangText("关联携带", "ExtractModeEnum_7", "fi-ai-opplugin")),
    BIZ_DIMENSION(8, new MultiLangText("业务维度", "ExtractModeEnum_8", "fi-ai-opplugin")),
    MATCH_TEMPLATE(9, new MultiLangText("匹配模板", "ExtractModeEnum_9", "fi-ai-opplugin")),
    CURRENT_USER(10, new MultiLangText("当前用户", "ExtractModeEnum_10", "fi-ai-opplugin")),
    MULTI_CONDITION(11, new MultiLangText("多维条件", "ExtractModeEnum_11", "fi-ai-opplugin"));

    private final int code;
    private final MultiLangText name;

    ExtractModeEnum(int code, MultiLangText name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public MultiLangText getName() {
        return name;
    }

    /** null for a code no mode has. */
    public static ExtractModeEnum getEnumByCode(int code) {
        for (ExtractModeEnum mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
