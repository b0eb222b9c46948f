/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 字段树：实体为根，表头字段与各分录（子节点）中属性类匹配的字段为叶。
 */
public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /**
     * The tree of the entity's fields whose property class the option matches: the header's fields
     * and a node per entry with its fields (keyed {@code entry.field} with the entry prefix switch);
     * sub-entries only with the child-entity switch, the primary key only with the PK switch. The
     * parent-entity and basedata-reference switches are not followed.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        return build(entityType, option, true);
    }

    private static TreeNode build(EntityType type, PropTreeBuildOption option, boolean main) {
        TreeNode node = new TreeNode(type.getName(), type.getDisplayName().getLocaleValue());
        String prefix = !main && option.isIncludeEntryEntityAsKeyPrefix() ? type.getName() + "." : "";
        for (DynamicProperty property : type.getProperties().values()) {
            if (property instanceof EntryProp) {
                TreeNode entry = build((EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType(),
                        option, false);
                if ((main || option.isIncludeChildEntity()) && !entry.getChildren().isEmpty()) {
                    node.addChild(entry);
                }
            } else if (matches(property, option) && (!"id".equals(property.getName()) || option.isIncludePKField())) {
                node.addChild(new TreeNode(prefix + property.getName(), property.getDisplayName().getLocaleValue()));
            }
        }
        return node;
    }

    private static boolean matches(DynamicProperty property, PropTreeBuildOption option) {
        for (Class<?> type : option.getMatchedClassTypes()) {
            if (type.isInstance(property)) {
                return true;
            }
        }
        return false;
    }
}
