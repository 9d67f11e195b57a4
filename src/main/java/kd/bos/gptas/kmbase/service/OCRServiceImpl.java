/*
 * Turns a document at a URL into text through an asynchronous OCR service reached via
 * DispatchServiceHelper. ocrParse creates an extraction task that asks for tables as markdown and
 * for images inside the document. It then polls the task once a second until the task reports
 * success, fails, times out or is stopped through the listener, passing each poll's progress text
 * to the listener. checkOCRAvailable only reads a system property and never calls the service.
 */
package kd.bos.gptas.kmbase.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRServiceImpl implements OCRService {

    private static final Logger log = LoggerFactory.getLogger(OCRServiceImpl.class);
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * checkOCRAvailable reports OCR as usable when this system property holds a non-blank value.
     */
    private static final String PROP_OCR_SERVICE_HOST = "cvp.ocr.service.host";

    @Override
    public String ocrParse(String url, ParseListener listener) {
        // A blank URL returns an empty string without creating a task.
        if (StringUtils.isBlank(url)) {
            return "";
        }

        Map<String, Object> params = new HashMap<>(16);
        params.put("bizTaskId", "");
        params.put("fileUrl", url);
        params.put("extractTable", true);
        params.put("extractImageInDoc", true);
        params.put("docWithSiteAndPage", false);
        params.put("tableOutType", "markdown");
        // The call returns a JSON string whose data field is the task id that every poll below
        // uses.
        String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract", new Object[]{
                params, new HashMap<>()
        });
        if (StringUtils.isBlank(result)) {
            throw new KDBizException(ResManager.loadKDString("OCR任务创建失败：创建任务接口返回内容为空。", "PDFParser_1", SYSTEM_TYPE));
        }
        log.info("Parse file url:" + url);
        log.info("OcrService result:" + result);
        DocExtractResult docExtractResult = SerializationUtils.fromJsonString(result, DocExtractResult.class);
        // A non-zero error code means the task was not created, and the service's description goes
        // into the error message.
        if (docExtractResult.getErrorCode() != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("OCR任务创建失败：%s", "PDFParser_2", SYSTEM_TYPE), docExtractResult.getDescription()));
        }
        Object taskId = docExtractResult.getData();
        // Ten minutes, counted from just after the task is created. The timeout is checked only
        // after the status, so a success reported on a late poll is still returned.
        int timeoutMillis = 600000;
        long startTime = System.currentTimeMillis();
        while (true) {
            // The listener is read every round without a null check, so callers must pass one. A
            // stop request ends polling before the next query is sent.
            if (listener.getStop()) {
                throw new KDBizException(ResManager.loadKDString("任务手动中止。", "PDFParser_0", SYSTEM_TYPE));
            }
            String queryResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "queryComplexDocExtractInfo", new Object[]{taskId});
            log.info("Query Progress:" + queryResult);
            QueryExtractInfoResult queryExtractInfoResult = SerializationUtils.fromJsonString(queryResult, QueryExtractInfoResult.class);
            if (queryExtractInfoResult.getErrorCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("OCR解析异常：%s", "PDFParser_3", SYSTEM_TYPE), queryExtractInfoResult.getDescription()));
            }
            DocContent data = queryExtractInfoResult.getData();
            if (null == data) {
                throw new KDBizException(ResManager.loadKDString("查询解析结果失败：查询接口返回内容为空。", "PDFParser_4", SYSTEM_TYPE));
            }

            if ("success".equals(data.getStatus())) {
                return data.getDocContent();
            }
            String progress = data.getProgress();

            // Any status other than success or running ends the task, and its progress text
            // becomes the exception message.
            if (!"success".equals(data.getStatus()) && !"running".equals(data.getStatus())) {
                throw new KDBizException(progress);
            }

            if (System.currentTimeMillis() - timeoutMillis > startTime) {
                throw new KDBizException(ResManager.loadKDString("任务超时。", "PDFParser_5", SYSTEM_TYPE));
            }
            // Blank progress is not forwarded, so the listener keeps its last message.
            if (StringUtils.isNotBlank(progress)) {
                listener.updateProgress(progress);
            }
            try {
                // An interrupt ends polling as a stop does, and the thread keeps its interrupt flag.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
                Thread.currentThread().interrupt();
                throw new KDBizException(ResManager.loadKDString("任务手动中止。", "PDFParser_0", SYSTEM_TYPE));
            }

        }

    }

    @Override
    public boolean checkOCRAvailable() {
        String ocrServiceProp = System.getProperty(PROP_OCR_SERVICE_HOST);
        return StringUtils.isNotBlank(ocrServiceProp);
    }

}
