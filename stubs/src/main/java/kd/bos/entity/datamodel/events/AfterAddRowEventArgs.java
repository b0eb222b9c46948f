/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * A row was added to an entry.
 */
public class AfterAddRowEventArgs {

    private final EntryProp entryProp;

    public AfterAddRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
