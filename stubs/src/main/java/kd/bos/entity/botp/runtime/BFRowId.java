/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

/**
 * Identifies a linked row: the main table id of its entity, the bill id and the entry row id.
 * Equal when all three are equal.
 */
public class BFRowId {

    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) obj;
        return Objects.equals(mainTableId, other.mainTableId)
                && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }

    @Override
    public String toString() {
        return "BFRowId[" + mainTableId + "," + billId + "," + entryId + "]";
    }
}
