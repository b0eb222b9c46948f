/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs an entity's operation on stored bills.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Loads the bills by primary key and runs the operation with its plug-ins and validators. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
