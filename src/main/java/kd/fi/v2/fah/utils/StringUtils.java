/*
 * Null-safe string tests and the code-format rules shared by the FAH and AI plug-ins.
 */
package kd.fi.v2.fah.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class StringUtils {

    // 编码只能由字母、数字和下划线组成
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    private static final int CODE_MAX_LENGTH = 30;

    private StringUtils() {
    }

    /**
     * null, a blank text, an empty collection, map or array count as empty; any other value by its text.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        return o.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isEmptyEx(String s) {
        return isBlank(s);
    }

    public static boolean isEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean isValidCodeFormat(String s) {
        return s != null && CODE_PATTERN.matcher(s).matches();
    }

    public static boolean isValidCodeLength(String s) {
        return s != null && s.length() <= CODE_MAX_LENGTH;
    }
}
