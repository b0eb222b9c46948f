/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.fs.util;

/**
 * 字符串工具（空值安全），同 kd.bos.util.StringUtils
 */
public class StringUtils extends kd.bos.util.StringUtils {
}
