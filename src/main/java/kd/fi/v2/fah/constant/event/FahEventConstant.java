/*
 * Constants of the event and accounting-rule configuration (业务事件常量).
 */
package kd.fi.v2.fah.constant.event;

public final class FahEventConstant {

    /** 未设置的 Long 取值（例如未录入的自定义取值 id）。 */
    public static final Long DEFAULT_LONG_ZERO = 0L;

    private FahEventConstant() {
    }
}
