/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a field tree: id (the field key), text (the display name) and children.
 * Plain getters, so it serializes to JSON as is.
 */
public class TreeNode {

    private String id;
    private String text;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
