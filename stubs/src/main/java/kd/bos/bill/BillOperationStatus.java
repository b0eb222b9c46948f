/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.bill;

/**
 * The status a bill form is shown in.
 */
public enum BillOperationStatus {
    ADDNEW(0),
    EDIT(1),
    VIEW(2),
    SUBMIT(3),
    AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    /** The value sent to the client (an Integer). */
    public Object getValue() {
        return value;
    }
}
