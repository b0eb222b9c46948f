/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Rows of an entry are about to be deleted.
 */
public class BeforeDeleteRowEventArgs {

    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs == null ? new int[0] : rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
