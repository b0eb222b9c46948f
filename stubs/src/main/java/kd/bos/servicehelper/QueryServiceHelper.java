/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务：平铺的结果行，每张单据一行，或选择字段、条件所涉分录（子分录）的每行一行。
 * 行属性按别名命名，没有别名时按所写路径命名。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * Runs over the bills held in the in-memory DataStore and applies filters and ordering in
     * Java, while the platform sends the query to its database.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            select.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, entity);
        for (String name : select.keySet()) {
            rowType.addProperty(new DynamicProperty(name, name, "any", null, null));
        }
        List<String> paths = new ArrayList<>(select.values());
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            paths.add(filter.getProperty());
        }
        List<String> chain = Collections.emptyList();
        for (String path : paths) {
            List<String> pathChain = entryChain(EntityMetadataCache.getDataEntityType(entity), path.split("\\."));
            if (pathChain.size() > chain.size()) {
                chain = pathChain;
            }
        }
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            for (Map<String, DynamicObject> rows : rowContexts(bill, chain, 0, new HashMap<String, DynamicObject>())) {
                if (QFilter.matchesAll(filters, bill, rows)) {
                    matched.add(new Object[]{bill, rows});
                }
            }
        }
        sort(matched, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] match : matched) {
            DynamicObject row = result.addNew();
            for (Map.Entry<String, String> item : select.entrySet()) {
                List<Object> values = QFilter.values((DynamicObject) match[0], item.getValue(), rows(match));
                row.set(item.getKey(), values.isEmpty() ? null : values.get(0));
            }
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject bill : DataStore.all(entity)) {
            if (QFilter.matchesAll(filters, bill, Collections.<String, DynamicObject>emptyMap())) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get(entity, pk) != null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> rows(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static void sort(List<Object[]> matched, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        matched.sort((a, b) -> {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                List<Object> va = QFilter.values((DynamicObject) a[0], parts[0], rows(a));
                List<Object> vb = QFilter.values((DynamicObject) b[0], parts[0], rows(b));
                int c = QFilter.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /**
     * The entry keys a path passes through, outermost first.
     */
    private static List<String> entryChain(DynamicObjectType type, String[] segs) {
        List<String> chain = new ArrayList<>();
        for (String seg : segs) {
            DynamicProperty property = type.getProperty(seg);
            if (property instanceof EntryProp) {
                chain.add(seg);
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                continue;
            }
            if (property == null) {
                List<String> via = QFilter.entryPath(type, seg);
                if (via != null) {
                    chain.addAll(via);
                }
            }
            break;
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> rowContexts(DynamicObject obj, List<String> chain, int k,
                                                                Map<String, DynamicObject> rows) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        if (k == chain.size()) {
            contexts.add(rows);
            return contexts;
        }
        for (DynamicObject row : obj.getDynamicObjectCollection(chain.get(k))) {
            Map<String, DynamicObject> next = new HashMap<>(rows);
            next.put(chain.get(k), row);
            contexts.addAll(rowContexts(row, chain, k + 1, next));
        }
        return contexts;
    }
}
