/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.form.control.events;

/**
 * Receives the data-bind events of an entry grid.
 */
public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
