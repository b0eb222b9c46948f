/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 动态属性：一个字段，按字段类型（text、combo、boolean、integer、long、date、decimal、amount、
 * basedata、entry，查询行为 any）转换所赋的值。
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;
    private final String fieldType;
    private final String alias;
    private final Object defaultValue;
    private final Map<String, String> comboItems = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicProperty(String name, String displayName, String fieldType, String alias, Object defaultValue) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.fieldType = fieldType;
        this.alias = alias;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Host part: the field type named in the metadata.
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * Host part: the items of a combo field, value to name.
     */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    /**
     * Host part: the value a new object starts with.
     */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (fieldType) {
            case "decimal":
            case "amount":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    /**
     * Host part: the value converted to this property's type.
     */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        // Conversion in this stub depends only on the field-type text from the JSON metadata. Any
        // type not listed, including basedata and entry, keeps the value as given. On the
        // platform, each property has its own typed property class.
        switch (fieldType) {
            case "decimal":
            case "amount":
                return toBigDecimal(value);
            case "integer":
                return value instanceof Number ? (Object) ((Number) value).intValue() : toBigDecimalOrZero(value).intValue();
            case "long":
                if (value instanceof DynamicObject) {
                    return toLong(((DynamicObject) value).getPkValue());
                }
                return toLong(value);
            case "boolean":
                return toBoolean(value);
            case "text":
            case "combo":
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            default:
                return value;
        }
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static BigDecimal toBigDecimalOrZero(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    public static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return toBigDecimalOrZero(value).longValue();
    }

    public static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
