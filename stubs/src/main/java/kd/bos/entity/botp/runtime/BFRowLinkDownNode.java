/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row and the rows made from it downstream (the target nodes, by row id).
 */
public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The target nodes (mutable). */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
