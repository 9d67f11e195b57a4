/*
 * A main entity type that also carries default splitting settings and a list of import plugins for
 * knowledge entities.
 */
package kd.bos.gptas.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;

/**
 * 知识实体类型：在主实体上带有默认拆分参数和导入插件（自定义解析器、拆分器）
 */
public class KMEntityType extends MainEntityType {

    /**
     * 默认分块长度
     */
    private int chunkLength;

    /**
     * 默认分块重叠长度
     */
    private int overLap;

    /**
     * 默认分隔符
     */
    private String separator;

    /**
     * Starts as an empty list and is never null, because the setter replaces null with a new empty
     * list.
     */
    private List<Plugin> importPlugins = new ArrayList<>(4);

    public int getChunkLength() {
        return chunkLength;
    }

    public void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    public int getOverLap() {
        return overLap;
    }

    public void setOverLap(int overLap) {
        this.overLap = overLap;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Returns the live list, so adding to it changes this entity type's plugins.
     */
    public List<Plugin> getImportPlugins() {
        return importPlugins;
    }

    public void setImportPlugins(List<Plugin> importPlugins) {
        this.importPlugins = importPlugins == null ? new ArrayList<>(4) : importPlugins;
    }
}
