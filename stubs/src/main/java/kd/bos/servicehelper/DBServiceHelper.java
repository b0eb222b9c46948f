/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据库服务：全局唯一的长整型标识。
 */
public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000L);

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
