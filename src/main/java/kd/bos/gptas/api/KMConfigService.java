/*
 * Looks up a knowledge entity's split configuration; create() returns a method reference, so every
 * call is delegated to KMConfigReader.getSplitConfig.
 */
package kd.bos.gptas.api;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

/**
 * 知识库配置服务
 */
public interface KMConfigService {

    static KMConfigService create() {
        return KMConfigReader::getSplitConfig;
    }

    /**
     * 读取知识实体的拆分配置
     *
     * @param entityNumber 知识实体编码
     * @return 拆分配置
     */
    SplitConfig getSplitConfig(String entityNumber);
}
