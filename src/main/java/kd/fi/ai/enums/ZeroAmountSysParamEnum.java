/*
 * Values of the "zeroamount" system parameter: whether voucher rows with a zero local amount are
 * generated.
 */
package kd.fi.ai.enums;

public enum ZeroAmountSysParamEnum {
    // 不生成零金额分录
    NOT_GENERATE("0"),
    // 总是生成零金额分录
    ALWAYS_GENERATE("1"),
    // 金额为零但数量不为零时生成
    ZERO_AMOUNT_NON_ZERO_QUANTITY("2");

    private final String value;

    ZeroAmountSysParamEnum(String value) {
        this.value = value;
    }

    /** The constant of that value; NOT_GENERATE for null, blank or unknown values. */
    public static ZeroAmountSysParamEnum parseByValue(String value) {
        for (ZeroAmountSysParamEnum e : values()) {
            if (e.value.equals(value == null ? null : value.trim())) {
                return e;
            }
        }
        return NOT_GENERATE;
    }
}
