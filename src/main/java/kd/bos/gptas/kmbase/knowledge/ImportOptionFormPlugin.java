/*
 * Builds a picker with two trees. The left tree lists first-level groups read from knl_group: only
 * records with status C, enabled, and of type cosmic_qa. The right tree starts with only its root.
 * The add button copies the highlighted left nodes into the right tree, the delete button removes
 * highlighted right nodes, and the OK button returns the checked right-tree ids to the parent form
 * and closes it. Both roots use the id "rootnode", so every handler filters that id out.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 选择数据插件
 */
public class ImportOptionFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

    /**
     * Application id passed to every ResManager.loadKDString call here, so that localized text is
     * looked up in this bundle.
     */
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final String CLOUD_TREEVIEWAP = "cloudtreeviewap";
    private static final String SELECTED_TREEVIEWAP = "selectedtreeviewap";

    @Override
    public void registerListener(EventObject e) {
        // 云端数据树
        TreeView treeView = this.getControl(CLOUD_TREEVIEWAP);
        // Check events are registered only on the left tree; the right tree's check state is read
        // directly when OK is pressed.
        treeView.addTreeNodeCheckListener(this);
        // These keys must match the cases in click, or a button press falls through the switch and
        // does nothing.
        addClickListeners("btnadd", "btndel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // create root node
        TreeNode cloudTreeRoot = this.renderNewTreeRoot("left");
        // Every node from getTreeNodes has parent id "rootnode", which matches the root's id, so
        // addChildren places them directly under it.
        List<TreeNode> nodeList = this.getTreeNodes();
        cloudTreeRoot.addChildren(nodeList);

        TreeView treeView = ((TreeView) this.getView().getControl(CLOUD_TREEVIEWAP));
        // Multi-select lets btnadd and btndel act on several highlighted nodes in one press.
        treeView.setMulti(true);
        treeView.addNode(cloudTreeRoot);

        // The whole left tree, including its children, is serialized to JSON and kept in the page
        // cache under the same key as its control.
        this.getPageCache().put(CLOUD_TREEVIEWAP, SerializationUtils.toJsonString(cloudTreeRoot));

        TreeNode selectedTreeRoot = this.renderNewTreeRoot("right");
        TreeView selectedTreeView = ((TreeView) this.getView().getControl(SELECTED_TREEVIEWAP));
        selectedTreeView.setMulti(true);
        selectedTreeView.addNode(selectedTreeRoot);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {

    }

    /**
     * "left" gives the plain title and "right" gives the "已选" form of that title; any other value
     * leaves the text empty. Both variants use the id "rootnode".
     */
    private TreeNode renderNewTreeRoot(String type) {
        String name = ResManager.loadKDString("知识云", "ImportOptionFormPlugin_1", BOS_DEVPORTAL_GPTAS);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s", "ImportOptionFormPlugin_2", BOS_DEVPORTAL_GPTAS), name);
        }
        TreeNode root = new TreeNode("", "rootnode", text);
        root.setIsOpened(true);
        return root;
    }

    private List<TreeNode> getTreeNodes() {
        List<TreeNode> treeNodeList = new ArrayList<>(10);

        // 读取云端数据
        QFilter[] qFilters = new QFilter[]{
                new QFilter("status", "=", "C"),
                new QFilter("level", "=", 1),
                new QFilter("enable", "=", "1"),
                new QFilter("type", "=", "cosmic_qa")
        };

        // 查询获取云端FAQ分类
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                "knl_group", "number, name", qFilters);
        for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
            DynamicObject cloudDy = entry.getValue();
            String number = cloudDy.getString("number");
            // The name field is multilingual, and only its default-language text is shown.
            String name = ((ILocaleString) cloudDy.get("name")).getDefaultItem();
            // The node id is the group number, not its primary key, so the ids returned to the
            // parent are group numbers.
            TreeNode treeNode = new TreeNode("rootnode", number, name);
            treeNodeList.add(treeNode);
        }

        return treeNodeList;
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case "btnadd":
                // 右移
                TreeView tree = ((TreeView) this.getView().getControl(CLOUD_TREEVIEWAP));
                // Each selected entry is a map whose "id" and "text" keys are used to rebuild the
                // node under the right root.
                List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    List<TreeNode> treeNodeList = new ArrayList<>(10);
                    for (Map<String, Object> node : selectedNodes) {
                        // Skipping the root prevents a second "rootnode" from being nested under
                        // the right tree's root.
                        if ("rootnode".equals(node.get("id"))) {
                            continue;
                        }
                        TreeNode treeNode = new TreeNode("rootnode", (String) node.get("id"), (String) node.get("text"));
                        treeNodeList.add(treeNode);
                    }
                    TreeView selectedTreeView = ((TreeView) this.getView().getControl(SELECTED_TREEVIEWAP));
                    selectedTreeView.addNodes(treeNodeList);
                    // The moved nodes are checked as well as added, because closeAndreturnData
                    // returns checked ids, not selected ones; a node the user later unchecks is
                    // not returned.
                    selectedTreeView.checkNodes(treeNodeList);

                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s数据。",
                            "ImportOptionFormPlugin_3", BOS_DEVPORTAL_GPTAS),
                            ResManager.loadKDString("知识云",
                                    "ImportOptionFormPlugin_1",
                                    BOS_DEVPORTAL_GPTAS)));
                }
                break;
            case "btndel":
                // 左移
                TreeView selectedTreeView = ((TreeView) this.getView().getControl(SELECTED_TREEVIEWAP));
                List<Map<String, Object>> selectedTreeNodes = selectedTreeView.getTreeState().getSelectedNodes();
                if (!selectedTreeNodes.isEmpty()) {
                    List<String> treeNodeIds = new ArrayList<>(10);
                    for (Map<String, Object> node : selectedTreeNodes) {
                        if ("rootnode".equals(node.get("id"))) {
                            continue;
                        }
                        treeNodeIds.add((String) node.get("id"));
                    }
                    // Removal is by id only; the left tree is untouched, so a removed group can be
                    // added again.
                    selectedTreeView.deleteNodes(treeNodeIds);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s数据。",
                            "ImportOptionFormPlugin_3", BOS_DEVPORTAL_GPTAS),
                            ResManager.loadKDString("知识云",
                                    "ImportOptionFormPlugin_1",
                                    BOS_DEVPORTAL_GPTAS)));
                }
                break;
            case "btnok":
                this.closeAndreturnData();
                break;
        }
    }

    private void closeAndreturnData() {

        // 读取已经选定的数据
        TreeView selectedTreeView = ((TreeView) this.getView().getControl(SELECTED_TREEVIEWAP));
        // The root's id is removed first, so a check state holding only the root counts as empty
        // and shows the tip instead of returning.
        List<String> selectedIds = selectedTreeView.getTreeState().getCheckedNodeIds();
        selectedIds.remove("rootnode");

        if (selectedIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                    "ImportOptionFormPlugin_4", BOS_DEVPORTAL_GPTAS));
            return;
        }

        // The parent receives a List<String> of group numbers, for example ["g01", "g02"], and the
        // form is closed only after a non-empty return.
        this.getView().returnDataToParent(selectedIds);
        this.getView().close();
    }
}
