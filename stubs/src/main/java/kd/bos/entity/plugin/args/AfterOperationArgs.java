/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * After the operation's transaction: the operation key and the bills.
 */
public class AfterOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
