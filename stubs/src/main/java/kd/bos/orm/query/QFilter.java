/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 查询条件：字段路径、比较符（=、!=、in、not in）和值。基础资料路径比较其主键，数值按大小比较。
 * 分录字段的条件在加载时只要有一行满足即满足，在查询时针对当前行。
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Host part: whether the object matches; rows fixes the entry rows (by entry key) that the
     * path goes through, other entries match on any row.
     */
    public boolean matches(DynamicObject obj, Map<String, DynamicObject> rows) {
        for (Object candidate : values(obj, property, rows)) {
            boolean hit;
            switch (cp) {
                case "=":
                    hit = same(candidate, value);
                    break;
                case "!=":
                case "<>":
                    hit = !same(candidate, value);
                    break;
                case "in":
                    hit = contains(candidate);
                    break;
                case "not in":
                    hit = !contains(candidate);
                    break;
                // Only =, !=, <>, in and not in are known here, so any other operator, such as >,
                // <= or like, throws here once a value is compared. The platform's QFilter, unlike
                // this stub, accepts these comparison operators in queries.
                default:
                    throw new IllegalArgumentException("operator " + cp);
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(DynamicObject obj) {
        return matches(obj, Collections.<String, DynamicObject>emptyMap());
    }

    /**
     * Host part: whether the object matches every filter.
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.matches(obj, rows)) {
                return false;
            }
        }
        return true;
    }

    private boolean contains(Object candidate) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (same(candidate, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host part: the values a path reaches from the object (one per entry row it passes, a
     * basedata value as its primary key).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, rows, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> rows, List<Object> out) {
        DynamicObjectType type = obj.getDataEntityType();
        String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
        if (type.getProperty(segs[i]) == null && type.getProperty(rest) != null) {
            out.add(pk(obj.get(rest)));
            return;
        }
        DynamicProperty property = type.getProperty(segs[i]);
        if (property == null) {
            List<String> via = entryPath(type, segs[i]);
            if (via == null) {
                throw new IllegalArgumentException("no property " + rest + " in " + type.getName());
            }
            descend(obj, via, 0, segs, i, rows, out);
        } else if (property instanceof EntryProp) {
            descend(obj, Collections.singletonList(segs[i]), 0, segs, i + 1, rows, out);
        } else {
            Object v = obj.get(segs[i]);
            if (i + 1 == segs.length) {
                out.add(pk(v));
            } else if (v instanceof DynamicObject) {
                collect((DynamicObject) v, segs, i + 1, rows, out);
            } else {
                out.add(null);
            }
        }
    }

    private static void descend(DynamicObject obj, List<String> entries, int k, String[] segs, int i,
                                Map<String, DynamicObject> rows, List<Object> out) {
        if (k == entries.size()) {
            if (i < segs.length) {
                collect(obj, segs, i, rows, out);
            } else {
                out.add(obj.getPkValue());
            }
            return;
        }
        String entry = entries.get(k);
        List<DynamicObject> candidates = rows.containsKey(entry) ? Collections.singletonList(rows.get(entry))
                : obj.getDynamicObjectCollection(entry);
        for (DynamicObject row : candidates) {
            descend(row, entries, k + 1, segs, i, rows, out);
        }
    }

    /**
     * Host part: the entry keys, outermost first, down to the entry that has the field (a field
     * key without its entry prefix), or null when no entry has it.
     */
    public static List<String> entryPath(DynamicObjectType type, String field) {
        for (DynamicProperty property : type.getProperties().values()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                List<String> path = itemType.getProperty(field) != null ? new ArrayList<String>() : entryPath(itemType, field);
                if (path != null) {
                    path.add(0, property.getName());
                    return path;
                }
            }
        }
        return null;
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * Host part: equality as a filter sees it.
     */
    public static boolean same(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicProperty.toBoolean(a).equals(DynamicProperty.toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return DynamicProperty.toBigDecimal(a).compareTo(DynamicProperty.toBigDecimal(b)) == 0;
            } catch (NumberFormatException | NullPointerException e) {
                return false;
            }
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    /**
     * Host part: order as a sort sees it (nulls first).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return DynamicProperty.toBigDecimal(a).compareTo(DynamicProperty.toBigDecimal(b));
        }
        if (a instanceof Date || a instanceof BigDecimal || a instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
