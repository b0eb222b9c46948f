/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Fired before a form operation runs; the source is the operate
 * ({@link kd.bos.form.operate.FormOperate}). A plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
