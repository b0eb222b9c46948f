/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.form.control.events;

/**
 * Receives the row clicks of an entry grid.
 */
public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
