/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面缓存：普通值与大对象分开存放；取不到为 null，放入 null 即删除。
 */
public class PageCache implements IPageCache {

    /**
     * Values live only in these in-memory maps of the view, not in the platform's shared server
     * cache.
     */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        put(values, key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(bigObjects, key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
