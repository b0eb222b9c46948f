/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据锁：每个实体的每张单据一把锁，由当前用户持有，同一用户可再次取得；页面关闭时释放它取得的锁。
 */
public class DataMutex implements AutoCloseable {

    /** entity#billId -> {user id, page id}. */
    private static final Map<String, String[]> LOCKS = new HashMap<>();

    protected DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The holder of the lock (key "userid"), or an empty map when the bill is not locked. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>();
        synchronized (LOCKS) {
            String[] holder = LOCKS.get(entityKey + "#" + dataId);
            if (holder != null) {
                info.put("userid", holder[0]);
            }
        }
        return info;
    }

    /**
     * Host part: takes the lock of a bill for a user on a page unless another user holds it;
     * returns the holder's user id.
     */
    public static String lock(String entityKey, String dataId, String userId, String pageId) {
        synchronized (LOCKS) {
            return LOCKS.computeIfAbsent(entityKey + "#" + dataId, k -> new String[] {userId, pageId})[0];
        }
    }

    /**
     * Host part: releases the locks taken on a page.
     */
    public static void release(String pageId) {
        synchronized (LOCKS) {
            LOCKS.values().removeIf(holder -> holder[1].equals(pageId));
        }
    }

    @Override
    public void close() throws IOException {
    }
}
