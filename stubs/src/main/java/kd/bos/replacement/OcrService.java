// Replacement for the OCR service: extraction tasks that read the file from the file service or temp file cache (PDFBox for PDF, plain text otherwise).
package kd.bos.replacement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class OcrService {

    /** task id -> file url, until the task is done. */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /** task id -> last status: "running" after the first query, then the result. */
    private final Map<String, JSONObject> states = new ConcurrentHashMap<>();

    public String complexDocExtract(Map<String, Object> params, Map<String, Object> options) {
        Object fileUrl = params.get("fileUrl");
        if (fileUrl == null || fileUrl.toString().trim().isEmpty()) {
            return answer(1, "fileUrl is required", null);
        }
        String taskId = UUID.randomUUID().toString();
        files.put(taskId, fileUrl.toString());
        return answer(0, null, taskId);
    }

    /** The first query of a task answers "running"; the next one extracts the text and answers the result. */
    public String queryComplexDocExtractInfo(Object taskId) {
        String id = String.valueOf(taskId);
        String url = files.get(id);
        JSONObject state = states.get(id);
        if (url == null && state == null) {
            return answer(1, "No such task: " + id, null);
        }
        if (state == null) {
            state = new JSONObject();
            state.put("status", "running");
            state.put("progress", "0%");
        } else if (url != null) {
            state = extract(files.remove(id));
        }
        states.put(id, state);
        return answer(0, null, state);
    }

    private static JSONObject extract(String url) {
        JSONObject status = new JSONObject();
        try (InputStream in = open(url)) {
            byte[] bytes = IOUtils.toByteArray(in);
            boolean pdf = bytes.length > 4 && new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
            String text;
            if (pdf) {
                try (PDDocument document = PDDocument.load(bytes)) {
                    text = new PDFTextStripper().getText(document);
                }
            } else {
                text = new String(bytes, StandardCharsets.UTF_8);
            }
            status.put("status", "success");
            status.put("docContent", text);
            status.put("progress", "100%");
        } catch (IOException | RuntimeException e) {
            status.put("status", "failed");
            status.put("progress", "Extraction failed: " + e.getMessage());
        }
        return status;
    }

    private static InputStream open(String url) throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (fileService.exists(url)) {
            return fileService.getInputStream(url);
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (tempFileCache.exists(url)) {
            return tempFileCache.getInputStream(url);
        }
        throw new IOException("File not found: " + url);
    }

    private static String answer(int errorCode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", errorCode);
        answer.put("description", description);
        answer.put("data", data);
        return answer.toJSONString();
    }
}
