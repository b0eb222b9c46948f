/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 动态数据包：按属性名存取其类型的属性值；取值时，没有同名属性的带点路径沿基础资料向下取。
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(
                        ((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            } else if ("id".equals(property.getName()) && "long".equals(property.getFieldType())) {
                values.put("id", 0L);
            } else {
                values.put(property.getName(), property.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        // This stub always reads the value named id. The platform reads the property that the type
        // declares as its primary key.
        return values.get("id");
    }

    public Object get(String name) {
        if (type.getProperty(name) != null) {
            return values.get(name);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = values.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            rows.clear();
            if (value != null) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            return;
        }
        values.put(name, property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Long number = DynamicProperty.toLong(value);
        return number == null ? 0L : number;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(DynamicProperty.toBoolean(get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private boolean hasPk() {
        Object pk = getPkValue();
        return pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || !hasPk()) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return type.getName().equals(that.type.getName()) && getPkValue().equals(that.getPkValue());
    }

    @Override
    public int hashCode() {
        return hasPk() ? Objects.hash(type.getName(), getPkValue()) : System.identityHashCode(this);
    }

    /**
     * The primary key as text, the value that getString gives for a basedata field.
     */
    @Override
    public String toString() {
        return String.valueOf(getPkValue());
    }
}
