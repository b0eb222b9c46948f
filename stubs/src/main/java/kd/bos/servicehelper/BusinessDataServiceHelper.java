/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据服务：加载的是数据仓库中整张单据的副本（所选字段不限制加载内容）。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            if (QFilter.matchesAll(filters, bill, Collections.<String, DynamicObject>emptyMap())) {
                list.add(bill);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.get(type.getName(), pk);
            if (bill != null) {
                list.add(bill);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, selectFields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity, boolean setDefault, Object option) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
