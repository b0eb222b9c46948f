/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.DataStore;

/**
 * 基础资料字段：值为所引用实体的数据包；赋主键时从数据仓库取（无此数据时为 null）。
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String alias, String baseEntityId) {
        super(name, displayName, "basedata", alias, null);
        this.baseEntityId = baseEntityId;
    }

    /**
     * Host part: the referenced entity.
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return DataStore.get(baseEntityId, value);
    }
}
