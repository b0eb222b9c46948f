/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * 表单取单据锁：锁按实体和单据 id，由当前用户持有（{@link DataMutex}）。
 */
public class MutexHelper {

    private MutexHelper() {
    }

    /**
     * Takes the lock; true when it was obtained, otherwise the reason goes into {@code errMsg}.
     */
    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errMsg) {
        String userId = RequestContext.get().getUserId();
        String holder = DataMutex.lock(lockInfo.getEntityKey(), lockInfo.getDataObjId(), userId, view.getPageId());
        if (userId.equals(holder)) {
            return true;
        }
        errMsg.append("locked by user ").append(holder);
        return false;
    }

    /** The lock group of an entity's operation: the stand-in has one group for every lock. */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return "default_netctrl";
    }
}
