// Stand-in for the host platform: the base of plug-ins of lists with a tree.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
