/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.mutex.impl;

/**
 * What to lock: a bill of an entity, for an operation, in a lock group.
 */
public class MutexLockInfo {

    private final String dataObjId;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;

    /**
     * @param dataObjId    the bill id
     * @param extra        not used by the stand-in (the project passes null)
     * @param groupId      the lock group
     * @param entityKey    the entity
     * @param operationKey the operation
     * @param strict       not used by the stand-in (the project passes false)
     * @param context      not used by the stand-in (the project passes null)
     */
    public MutexLockInfo(String dataObjId, Object extra, String groupId, String entityKey,
            String operationKey, boolean strict, Object context) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
