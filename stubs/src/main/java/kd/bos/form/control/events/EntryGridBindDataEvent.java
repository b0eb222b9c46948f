/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * An entry grid has bound its data; the source is the grid.
 */
public class EntryGridBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
