/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

/**
 * 数据实体状态：保存调用方设置的标记。
 */
public class DataEntityState {

    private boolean bizChanged;
    private boolean fromDatabase;
    private boolean dirty;
    private boolean pushChanged;
    private PkSnapshotSet pkSnapshotSet;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
