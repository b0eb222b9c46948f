/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.mutex.impl;

/**
 * 要取的锁：某实体的一张单据。
 */
public class MutexLockInfo {

    private final String dataObjId;
    private final String entityKey;

    /**
     * @param dataObjId    the bill id
     * @param extra        not used by the stand-in (the project passes null)
     * @param groupId      the lock group (the stand-in has one)
     * @param entityKey    the entity
     * @param operationKey the operation (not used by the stand-in)
     * @param strict       not used by the stand-in (the project passes false)
     * @param context      not used by the stand-in (the project passes null)
     */
    public MutexLockInfo(String dataObjId, Object extra, String groupId, String entityKey,
            String operationKey, boolean strict, Object context) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
