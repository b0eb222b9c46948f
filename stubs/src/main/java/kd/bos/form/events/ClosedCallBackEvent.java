/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.events;

/**
 * A child form closed: the callback's action id and the data the child returned (may be null).
 */
public class ClosedCallBackEvent {

    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    /** The closed child view. */
    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
