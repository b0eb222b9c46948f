/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Receives the clicks of the controls it was added to ({@code addClickListeners}).
 * The event source is the clicked {@link kd.bos.form.control.Control}.
 */
public interface ClickListener {

    void click(EventObject evt);
}
