// Stand-in for the host platform: a tree view with its nodes and client state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {

    private boolean multi;
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener(TreeNodeCheckListener.class, listener);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            addNodes(node.getChildren());
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> checked.add(n.getId()));
    }

    public void deleteNodes(List<String> ids) {
        nodes.keySet().removeAll(ids);
        checked.removeAll(ids);
        state.selected.removeIf(n -> ids.contains(n.get("id")));
    }

    public TreeState getTreeState() {
        return state;
    }

    /** Stub-only: every node added and not deleted, by id. */
    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    /** Stub-only: the user selects these nodes (the first gets the focus). */
    public void selectNodes(String... ids) {
        state.selected.clear();
        for (String id : ids) {
            state.selected.add(nodeMap(id, null));
        }
        state.focus = state.selected.isEmpty() ? null : state.selected.get(0);
    }

    /** Stub-only: the user focuses a node (one this view does not hold needs its parent id). */
    public void focusNode(String id, String parentId) {
        state.focus = nodeMap(id, parentId);
    }

    /** The client's map of a node; one this view does not hold gets the given parent id and no text. */
    private Map<String, Object> nodeMap(String id, String parentId) {
        TreeNode node = nodes.get(id);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("parentid", node == null ? parentId : node.getParentid());
        map.put("text", node == null ? "" : node.getText());
        return map;
    }

    /** What the client reports: focused node, selected nodes, checked node ids. */
    public class TreeState {

        private Map<String, Object> focus;
        private final List<Map<String, Object>> selected = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focus;
        }

        public String getFocusNodeId() {
            return focus == null ? null : (String) focus.get("id");
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return new ArrayList<>(selected);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }
}
