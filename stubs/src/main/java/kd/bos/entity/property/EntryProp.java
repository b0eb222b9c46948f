/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 分录属性：值为分录行集合。
 */
public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        super(itemType.getName(), itemType.getDisplayName().getLocaleValue(), "entry", null, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
