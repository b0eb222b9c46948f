/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

import java.util.List;

/**
 * 主键快照集合
 */
public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots;
}
