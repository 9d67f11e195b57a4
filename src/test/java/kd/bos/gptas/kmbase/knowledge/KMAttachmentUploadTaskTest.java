/*
 * Runs KMAttachmentUploadTask through the schedule service with a file url and the knl_demo
 * entity. It checks the task's status, progress, JSON data and description. run dispatches
 * RecordingTask, which copies each progress text into the shared PROGRESS list before passing it
 * on, then waits with Host.await and returns the task's final info. setUp clears PROGRESS, so each
 * test sees only its own progress. RefusingOcrService is registered under ai/cvp/OcrService; it
 * records each file url sent to OCR and fails the second call, so a test can see what becomes of
 * split parts.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;
import kd.bos.replacement.OcrService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** The OCR parse task reads a file through the OCR service, splitting a PDF of over 200 pages. */
public class KMAttachmentUploadTaskTest {
    private static final String ENTITY = "knl_demo";
    /**
     * Static and thread-safe because the scheduler creates the task itself from its class name and
     * may run it on another thread.
     */
    static final List<String> PROGRESS = new CopyOnWriteArrayList<>();

    /** The task, recording the progress texts the parser reports. */
    public static class RecordingTask extends KMAttachmentUploadTask {
        @Override
        public void updateProgress(String progress) {
            PROGRESS.add(progress);
            super.updateProgress(progress);
        }
    }

    @BeforeEach
    void setUp() {
        Host.start();
        ParserFixtures.saveConfig(ENTITY);
        PROGRESS.clear();
    }

    private static TaskInfo run(String url) {
        JobInfo job = new JobInfo();
        // The task is named by class, so the scheduler builds its own RecordingTask instance.
        job.setTaskClassname(RecordingTask.class.getName());
        job.getParams().put("url", url);
        job.getParams().put("entityNumber", ENTITY);
        String taskId = ScheduleServiceHelper.dispatch(job);
        Host.await();
        return ScheduleServiceHelper.getTaskInfo(taskId);
    }

    @Test
    void parsesALargePdfInPartsThroughTheOcrService() throws IOException {
        // 201 pages is over the 200-page limit, so the file is split in two; the content joins
        // each page's text in order from page 1 to page 201.
        TaskInfo task = run(ParserFixtures.tempFile("big.pdf", ParserFixtures.pdf(201)));

        assertEquals(TaskInfo.COMPLETED, task.getStatus());
        assertEquals(100, task.getProgress());
        JSONObject data = JSON.parseObject(task.getData());
        assertEquals("true", data.getString("success"));
        String content = data.getString("content");
        assertTrue(content.startsWith("page 1\npage 2\n") && content.endsWith("page 200\npage 201\n"), content);
        // The first progress text reports the number of parts, and a later one reports work on
        // part 2 of 2.
        assertEquals("文件已拆分，共2份。", PROGRESS.get(0));
        assertTrue(PROGRESS.stream().anyMatch(p -> p.startsWith("正在处理2/2：")), PROGRESS.toString());
    }

    /** The OCR service, recording the file urls; it refuses the second task. */
    public static class RefusingOcrService extends OcrService {
        final List<String> files = new CopyOnWriteArrayList<>();

        @Override
        public String complexDocExtract(Map<String, Object> params, Map<String, Object> options) {
            files.add((String) params.get("fileUrl"));
            // The second call answers with an error code and description, which the task turns
            // into its failure message.
            return files.size() == 2 ? "{\"errorCode\":1,\"description\":\"busy\"}" : super.complexDocExtract(params, options);
        }
    }

    @Test
    void removesTheSplitPartsWhenAPartFails() throws IOException {
        RefusingOcrService ocr = new RefusingOcrService();
        DispatchServiceHelper.register("ai", "cvp", "OcrService", ocr);
        List<String> parts = ocr.files;
        // Two parts were sent to OCR, and after the failure none of their urls still exists in the
        // attachment file service.
        JSONObject data = JSON.parseObject(run(ParserFixtures.tempFile("big.pdf", ParserFixtures.pdf(201))).getData());
        assertEquals("文档解析失败：OCR任务创建失败：busy", data.getString("message"));
        assertEquals(2, parts.size());
        assertTrue(parts.stream().noneMatch(FileServiceFactory.getAttachmentFileService()::exists), parts.toString());
    }

    @Test
    void failsWithoutAFileAnOcrServiceOrAWordLicence() throws IOException {
        // A blank url fails before any parsing: the reason goes into the description and no data
        // is set.
        TaskInfo blank = run(" ");
        assertEquals("未获取到文件，请重试。", blank.getDesc());
        assertNull(blank.getData());

        // Without the OCR host property, parsing ends with a message in the data and no success
        // flag.
        System.clearProperty("cvp.ocr.service.host");
        JSONObject data = JSON.parseObject(run(ParserFixtures.tempFile("a.pdf", ParserFixtures.pdf(1))).getData());
        assertEquals("文档解析失败：未配置OCR服务，请联系管理员配置。", data.getString("message"));
        assertNull(data.get("success"));

        // Splitting a Word file needs the Aspose licence, which this build refuses.
        System.setProperty("cvp.ocr.service.host", "localhost");
        // An empty Word document made with POI; the task fails outright and sets no data.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        new XWPFDocument().write(docx);
        TaskInfo word = run(ParserFixtures.tempFile("a.docx", docx.toByteArray()));
        assertEquals(TaskInfo.FAILED, word.getStatus());
        assertNull(word.getData());
    }
}
