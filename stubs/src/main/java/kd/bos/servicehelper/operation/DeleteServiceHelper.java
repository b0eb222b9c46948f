/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * 删除服务
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Deletes the bills that match and returns their count.
     */
    public static int delete(String entity, QFilter[] filters, int batchSize) {
        int count = 0;
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", filters)) {
            if (DataStore.remove(entity, bill.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        return delete(entity, filters, 0);
    }

    public static void delete(DynamicObjectType type, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.remove(type.getName(), obj.getPkValue());
        }
    }
}
