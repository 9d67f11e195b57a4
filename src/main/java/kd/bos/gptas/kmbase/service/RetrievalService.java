package kd.bos.gptas.kmbase.service;

import java.util.Map;

/**
 * Takes the raw request string and returns the retrieval result as named fields.
 */
public interface RetrievalService {

    /**
     * 外部API接口获取检索结果
     *
     * @param requestStr 请求内容
     * @return 检索结果
     */
    public Map<String, Object> retrieval(String requestStr);

}
