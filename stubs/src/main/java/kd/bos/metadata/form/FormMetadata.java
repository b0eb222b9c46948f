/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/**
 * A form's design metadata: its items (panels and the like).
 */
public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    /** The items (mutable). */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
