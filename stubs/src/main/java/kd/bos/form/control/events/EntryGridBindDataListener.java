/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

/**
 * Receives the data-bind events of an entry grid.
 */
public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
