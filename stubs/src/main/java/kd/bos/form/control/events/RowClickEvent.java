/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on an entry grid row; the source is the grid.
 */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    /** The clicked row index. */
    public int getRow() {
        return row;
    }
}
