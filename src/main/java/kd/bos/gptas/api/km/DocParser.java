package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文档解析器：将文件内容解析为文本。可作为知识实体的导入插件注册，按 getFileType 的类型优先使用。
 */
public interface DocParser {

    /**
     * @param in       文件流
     * @param url      文件地址（OCR 解析时使用）
     * @param listener 解析进度监听
     * @return 解析出的文本
     */
    String parse(InputStream in, String url, ParseListener listener) throws IOException;

    void setEnableOCR(boolean enableOCR);

    /**
     * 拆分类型（见 KMType），只有按拆分类型解析的解析器需要
     */
    default void setSplitType(String splitType) {
    }

    /**
     * 自定义解析器处理的文件类型（扩展名）
     */
    default String getFileType() {
        return null;
    }

    /**
     * 解析过程中的提示信息
     */
    default String getWarnMsg() {
        return "";
    }
}
