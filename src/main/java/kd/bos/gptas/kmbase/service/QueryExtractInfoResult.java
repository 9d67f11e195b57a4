package kd.bos.gptas.kmbase.service;

/**
 * OCR 服务查询解析任务的返回，data 为任务状态
 */
public class QueryExtractInfoResult extends DocExtractResult<DocContent> {
}
