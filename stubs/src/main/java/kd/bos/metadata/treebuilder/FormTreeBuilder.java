/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the field tree of an entity.
 */
public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /** The tree of the entity's fields whose property class the option matches. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
