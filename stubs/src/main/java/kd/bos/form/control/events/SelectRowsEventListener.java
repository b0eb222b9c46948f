/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

/**
 * Listener for row selection on an entry grid. The project implements none of its methods, so it
 * declares none that must be implemented.
 */
public interface SelectRowsEventListener {
}
