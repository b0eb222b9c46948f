/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets operation plug-ins name the fields to load.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    /** The field keys (mutable). */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
