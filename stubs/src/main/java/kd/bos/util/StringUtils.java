/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.util;

/**
 * 字符串工具（空值安全）
 */
public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
