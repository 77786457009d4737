/*
 * Null-safe conversion of loosely typed values (JSON numbers, texts) to Java types.
 */
package kd.fi.v2.fah.converters.common;

public class ObjectConverterFactory {

    /**
     * A number gives its long value, a text its parsed value; null, a blank or unparsable text and
     * any other type give the default.
     */
    public static Long getLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty()) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    // 非数字文本按默认值处理
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
