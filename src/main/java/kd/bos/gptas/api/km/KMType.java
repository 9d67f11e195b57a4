/*
 * Knowledge split types; getName returns the constant's own name.
 */
package kd.bos.gptas.api.km;

/**
 * 知识拆分类型
 */
public enum KMType {

    common, excel, qa, java, kingscript;

    public String getName() {
        return name();
    }
}
