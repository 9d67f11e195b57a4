/*
 * Background task that parses one document given by a URL into text and hands the result back
 * through custom data. Progress is reported at 0, at 20 while parsing, and at 100 when parsing
 * ends, whether or not it succeeded. As the ParseListener, the task lets the parser check whether
 * it has been stopped and send progress messages. Missing parameters stop the task and raise a
 * business exception instead.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.schedule.executor.AbstractTask;

public class KMAttachmentUploadTask extends AbstractTask implements ParseListener {

    private static final String SYSTEM_TYPE = "bos-gptas-km";

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        Map<String, Object> returnData = new HashMap<String, Object>();
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "KMAttachmentUploadTask_0", SYSTEM_TYPE), null);

        Object url = params.get("url");
        Object entityNumber = params.get("entityNumber");
        // Both "url" and "entityNumber" must be present and non-blank; otherwise no parser is
        // created.
        if (!StringUtils.isBlank(url) && !StringUtils.isBlank(entityNumber)) {
            feedbackProgress(20, ResManager.loadKDString("正在解析文档", "KMAttachmentUploadTask_1", SYSTEM_TYPE), null);
            // The parser is always requested for the "pdf" type, and entityNumber is passed along
            // to FileParseFactory.
            DocParser parser = FileParseFactory.getParser("pdf", entityNumber.toString());
            parser.setEnableOCR(true);
            try {
                // This task is passed as the listener, so updateProgress and getStop below are the
                // callbacks the parser uses during the parse.
                String content = parser.parse(null, url.toString(), this);
                returnData.put("content", content);
                returnData.put("success", "true");
                feedbackProgress(100,
                        ResManager.loadKDString("文档解析完成", "KMAttachmentUploadTask_2", SYSTEM_TYPE), null);
            } catch (Exception e) {
                // On failure the map holds only "message", with no "success" key, and the task
                // still reports 100 and sends custom data instead of rethrowing.
                String msg = String.format(ResManager.loadKDString("文档解析失败：%s", "KMAttachmentUploadTask_3", SYSTEM_TYPE), e.getMessage());
                returnData.put("message", msg);
                feedbackProgress(100, msg, null);
            }
            feedbackCustomdata(returnData);

        } else {
            this.stop();
            throw new KDBizException("未获取到文件，请重试。");
        }
    }

    @Override
    public boolean getStop() {
        // Reports the scheduler's stop flag to the parser.
        return this.isStop();
    }

    @Override
    public void updateProgress(String progress) {
        // Parser messages are always shown at 20 percent, so the percentage stays fixed until the
        // parse finishes.
        this.feedbackProgress(20, progress, null);
    }
}
