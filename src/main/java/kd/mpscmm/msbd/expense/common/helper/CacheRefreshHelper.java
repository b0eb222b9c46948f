/*
 * Flags a page cache for refresh: mark stores the key as its own value, clear stores null, and the
 * check tests for that value.
 */
package kd.mpscmm.msbd.expense.common.helper;

import kd.bos.form.IPageCache;

public class CacheRefreshHelper {

    private static final String REFRESH_FLAG = "CACHE_NEED_REFRESH";

    public static void markNeedRefresh(IPageCache pageCache) {
        pageCache.put(REFRESH_FLAG, REFRESH_FLAG);
    }

    public static void clearNeedRefresh(IPageCache pageCache) {
        pageCache.put(REFRESH_FLAG, null);
    }

    public static boolean isNeedRefresh(IPageCache pageCache) {
        // Calling equals on the constant keeps a null lookup false.
        return REFRESH_FLAG.equals(pageCache.get(REFRESH_FLAG));
    }
}
