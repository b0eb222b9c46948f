/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Host part: the in-memory data store, one table of stored copies per entity, keyed by primary
 * key. It lives as long as the JVM. Stored copies are never changed in place: a save replaces
 * them, so a snapshot of the tables is enough to restore the store.
 */
public final class DataStore {

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    /**
     * Empties the store.
     */
    public static synchronized void reset() {
        tables = new HashMap<>();
    }

    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * A copy of the stored object, or null.
     */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = table(entity).get(normalizePk(entity, pk));
        return stored == null ? null : copy(stored);
    }

    /**
     * Copies of every stored object of the entity, in the order they were first stored.
     */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            list.add(copy(stored));
        }
        return list;
    }

    public static synchronized void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        table(entity).put(normalizePk(entity, obj.getPkValue()), copy(obj));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(normalizePk(entity, pk)) != null;
    }

    private static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) OrmUtils.clone(obj, false, false);
    }

    private static Object normalizePk(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || pk == null || !"long".equals(type.getPrimaryKey().getFieldType())) {
            return pk == null ? null : pk.toString();
        }
        return "".equals(pk) ? null : DynamicProperty.toLong(pk);
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(entity, table);
            if (EntityMetadataCache.ENTITY_OBJECT.equals(entity)) {
                fillEntityObjects(table);
            }
        }
        return table;
    }

    /**
     * Every entity the stand-in knows is an entity object record: id = number = entity name.
     */
    private static void fillEntityObjects(LinkedHashMap<Object, DynamicObject> table) {
        MainEntityType objectType = EntityMetadataCache.getDataEntityType(EntityMetadataCache.ENTITY_OBJECT);
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            DynamicObject record = new DynamicObject(objectType);
            record.set("id", number);
            record.set("number", number);
            record.set("name", EntityMetadataCache.getDataEntityType(number).getDisplayName());
            table.put(number, record);
        }
    }
}
