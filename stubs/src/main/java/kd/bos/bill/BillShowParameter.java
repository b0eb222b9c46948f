/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Show parameter of a bill form: the stored bill to open (none for a new bill) and its status.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;
    private boolean hasRight;

    /** Host part: the primary key of the stored bill to open, or null for a new bill. */
    public Object getPkId() {
        return pkId;
    }

    /** Host part. */
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
