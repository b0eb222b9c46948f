/*
 * Static helper with one emptiness test covering strings, collections, maps and arrays; the
 * private constructor keeps it from being instantiated.
 */
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 说明：通用工具类
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 说明：判断对象是否为空。null、空白字符串、空集合、空 Map 和空数组均视为空。
     * @param obj 对象
     * @return true 为空
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Trims first, so "   " counts as empty while "0" does not.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, a number 0 included, is not empty.
        return false;
    }
}
