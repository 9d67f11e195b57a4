// Replacement for the servers the code talks to: registers each in-process replacement with the stand-in host.
package kd.bos.replacement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.io.IOUtils;

public final class Replacements {

    private Replacements() {
    }

    /** Registers fresh replacements (empty vector stores, no OCR tasks) and marks the OCR service as available. */
    public static void registerAll() {
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccService());
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
        DispatchServiceHelper.register("ai", "aikm", "AIKMService", new AIKMService());
        HttpClientUtils.register(CommunityApi.HOST, new CommunityApi());
        VectorStoreFactory.setConnector(model -> new MemoryVectorStore());
        System.setProperty("cvp.ocr.service.host", "localhost");
    }

    /** A settings or data file of stubs/src/main/resources/replacement/. */
    static JSONObject readJson(String name) {
        try (InputStream in = Replacements.class.getResourceAsStream("/replacement/" + name)) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read replacement/" + name, e);
        }
    }
}
