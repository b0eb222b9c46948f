/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 元数据服务
 */
public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
