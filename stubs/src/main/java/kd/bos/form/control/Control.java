/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * A control of a form, known by its key.
 */
public class Control {

    private final String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Host part: the view the control belongs to (may be null). */
    public IFormView getView() {
        return view;
    }

    /** Host part: set by the view that creates the control. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (listener != null && !clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Host part: clicks the control, firing {@code click} with this control as the source. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }
}
