/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 小数字段
 */
public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String displayName, String fieldType, String alias, Object defaultValue) {
        super(name, displayName, fieldType, alias, defaultValue);
    }
}
