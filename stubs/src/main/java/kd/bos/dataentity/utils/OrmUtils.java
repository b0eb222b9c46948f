/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 数据包工具
 */
public class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A deep copy: entries and sub-entries too; basedata values are shared. With clearPk the copy
     * and its rows have no primary keys.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPk));
                }
            } else if (clearPk && "id".equals(name)) {
                copy.set(name, null);
            } else {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
