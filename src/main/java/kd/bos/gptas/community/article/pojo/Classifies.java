/*
 * Holds one classification path as the head node of a Child chain; deeper levels are reached
 * through Child.getChild.
 */
package kd.bos.gptas.community.article.pojo;

/**
 * 文章的一个分类路径，child 为第一级节点
 */
public class Classifies {

    private Child child;

    public Child getChild() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }
}
