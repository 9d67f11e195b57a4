/*
 * A node in a classification path, linked through child to the next deeper level, so one path is a
 * singly linked chain of type and code pairs.
 */
package kd.bos.gptas.community.article.pojo;

/**
 * 分类路径上的节点：类型（如 domain、module）、编码和下一级节点
 */
public class Child {

    private String type;

    private String code;

    /**
     * The next deeper node; the path ends at a node whose child is absent.
     */
    private Child child;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Child getChild() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }
}
