/*
 * Keeps a stop flag in the page cache passed in, so the flag belongs to one page. It stays set
 * across calls until release removes it.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.form.IPageCache;

/**
 * 说明：值更新联动控制。在页面缓存中保存停止标记，
 * 标记存在期间由代码赋值引起的值更新事件不再联动处理。
 */
public class PropertyChangeHelper {

    private static final String STOP_CHANGE_KEY = "msbd_propertychange_stop";

    private static final String STOP_CHANGE_VALUE = "true";

    private PropertyChangeHelper() {
    }

    /**
     * 说明：设置停止联动标记
     * @param pageCache 页面缓存
     */
    public static void stopChange(IPageCache pageCache) {
        pageCache.put(STOP_CHANGE_KEY, STOP_CHANGE_VALUE);
    }

    /**
     * 说明：清除停止联动标记
     * @param pageCache 页面缓存
     */
    public static void release(IPageCache pageCache) {
        pageCache.remove(STOP_CHANGE_KEY);
    }

    /**
     * 说明：是否已停止联动
     * @param pageCache 页面缓存
     * @return true 已停止
     */
    public static boolean isStopChange(IPageCache pageCache) {
        // A missing key, or any value other than "true", reads as not stopped.
        return STOP_CHANGE_VALUE.equals(pageCache.get(STOP_CHANGE_KEY));
    }
}
