/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.logging;

/**
 * 日志：消息用 {} 占位，末尾的 Throwable 作为异常。
 */
public interface Log {

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
