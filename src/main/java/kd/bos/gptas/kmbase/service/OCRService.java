package kd.bos.gptas.kmbase.service;

import kd.bos.gptas.api.km.ParseListener;

/**
 * OCR 解析服务
 */
public interface OCRService {

    /**
     * 大文件先拆分再逐份解析的 OCR 服务
     */
    static OCRService create() {
        return new OCRServiceSplitImpl();
    }

    /**
     * 解析文件地址对应的文件
     *
     * @return 解析出的文本
     */
    String ocrParse(String url, ParseListener listener);

    boolean checkOCRAvailable();
}
