/*
 * Extension point that turns a split event's text into segment entry rows.
 */
package kd.bos.gptas.api.km;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitEvent;

/**
 * 自定义拆分器：作为知识实体的导入插件注册，返回分段分录行；返回空则交给下一个拆分器
 */
public interface CustomSplitter {

    List<DynamicObject> split(SplitEvent event);
}
