/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Fired after a form operation; the source is the operate, with its result (may be null).
 */
public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
