/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data entity handed to validators and convert plug-ins, with extra values by key
 * (such as "ConvertSource": the source rows a target row was made from).
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** An extra value, or null. */
    public Object getValue(String key) {
        return values.get(key);
    }

    /** Host part. */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
