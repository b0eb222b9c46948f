/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * The edit of a basedata field: mandatory flag and the listeners of its selection list (F7).
 */
public class BasedataEdit extends Control {

    private boolean mustInput;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (listener != null && !beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /** Host part: the listeners added so far. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return new ArrayList<>(beforeF7SelectListeners);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Host part. */
    public boolean isMustInput() {
        return mustInput;
    }
}
