/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 动态实体类型：属性按名称排列，主键为 id。
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /**
     * Host part: every property of this level (primary key, fields and entries), in order.
     */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /**
     * Host part: the primary key property, or null for a type without one (query rows).
     */
    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }
}
