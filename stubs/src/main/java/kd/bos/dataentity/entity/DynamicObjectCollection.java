/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据包集合：同一类型的行（分录行、查询结果行）。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /**
     * Host part: the object that owns these rows, null for query results.
     */
    public DynamicObject getParent() {
        return parent;
    }

    /**
     * Adds a new row; an entry row gets the next sequence number.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
