/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * 多语言资源：这里只有默认文本，有参数时按 {0}、{1} 填充。
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String resProject, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
