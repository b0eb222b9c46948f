/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

/**
 * Receives the row clicks of an entry grid.
 */
public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
