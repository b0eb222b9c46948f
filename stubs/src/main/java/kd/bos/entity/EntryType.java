/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

/**
 * 分录类型
 */
public class EntryType extends EntityType {

    public EntryType(String name, String displayName) {
        super(name, displayName);
    }
}
