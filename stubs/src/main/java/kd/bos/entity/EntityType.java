/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 实体类型：单据头或分录。
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name, String displayName) {
        super(name, displayName);
    }

    /**
     * The fields of this level, without the primary key, the entry sequence and the entries.
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties().values()) {
            if (!isImplicit(property)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    static boolean isImplicit(DynamicProperty property) {
        return property instanceof EntryProp || "id".equals(property.getName()) || "seq".equals(property.getName());
    }
}
