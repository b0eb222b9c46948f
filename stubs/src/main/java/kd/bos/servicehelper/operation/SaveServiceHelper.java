/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * 保存服务：给没有主键的单据、分录行和子分录行生成主键（写回所传对象），再按主键存入副本。
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * Stores into the in-memory DataStore, where the platform writes to its database.
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            genPks(obj);
            DataStore.put(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    private static void genPks(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties().values()) {
            if (property instanceof EntryProp) {
                obj.getDynamicObjectCollection(property.getName()).forEach(SaveServiceHelper::genPks);
            }
        }
    }
}
