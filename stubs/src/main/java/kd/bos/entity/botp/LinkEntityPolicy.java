/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp;

/**
 * Which source entry links to which target entry in a conversion.
 */
public class LinkEntityPolicy {

    private String sourceEntryKey;
    private String targetEntryKey;

    public LinkEntityPolicy() {
    }

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

}
