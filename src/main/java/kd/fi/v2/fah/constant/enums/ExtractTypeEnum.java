/*
 * Value-getting types stored as text in fah_dyn_extfld_val.getvaluetype. The codes share the code
 * space of ExtractModeEnum, so a reference field is 3 in both.
 */
package kd.fi.v2.fah.constant.enums;

public enum ExtractTypeEnum {

    // 参考字段
    REFERENCE_FIELD(ExtractModeEnum.REFERENCE_FIELD.getCode());

    private final int code;

    ExtractTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
