/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * Takes bill locks for a view.
 */
public class MutexHelper {

    private MutexHelper() {
    }

    /**
     * Takes the lock; true when it was obtained, otherwise the reason goes into {@code errMsg}.
     */
    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errMsg) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The lock group of an entity's operation (may be blank). */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
