/*
 * Turns a JSON array of question/answer rows, read through ExcelSplitter, into SplitResults whose
 * content is a JSON object and whose extend content is the answer. For each row, config.isSplitByQ
 * adds a question-only entry of type "Q", and config.isSplitByQA adds one or more
 * question-plus-answer entries of type "QA"; both can be on. Rows whose question length reaches
 * the chunk size are skipped. A row with a blank question stops the whole split with an error. The
 * two-argument split returns an empty list.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.gptas.kmbase.newsplitter.utils.ExcelSplitter;

import org.apache.commons.lang3.StringUtils;

public class QASplitterServiceImpl implements ISplitterService {
    private static final String SYSTEM = "bos-gptas-km";

    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {

        final ExcelSplitter excelSplitter = new ExcelSplitter(config);
        final List<LinkedHashMap<String, String>> qaArray = excelSplitter.parseArray(content);
        if (qaArray == null) {
            return Collections.emptyList();
        }

        final List<Object> objects = new ArrayList<>(qaArray.size());
        for (int i = 0; i < qaArray.size(); i++) {
            LinkedHashMap<String, String> map = qaArray.get(i);
            // Rows are read only by the keys "Q" and "A", and other keys are ignored. A row
            // without "A" has a null answer.
            String question = map.get("Q");
            String answer = map.get("A");

            // The message lists the keys the row actually had, so the user can see which columns
            // were read.
            if (StringUtils.isBlank(question)) {
                throw new KDBizException(String.format(ResManager.loadKDString("问答对解析失败，请检查格式。key值：%s。", "QASplitterServiceImpl_0",
                        SYSTEM), map.keySet()));
            }

            // 太长的数据忽略
            if (question.length() < config.getChunkSize()) {
                // A "Q" entry holds only the question in its content, while the answer still
                // travels as extend content.
                if (config.isSplitByQ()) {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Q", question);
                    objects.add(createSplitResult(jsonObject.toJSONString(), answer, "Q"));
                }

                if (config.isSplitByQA()) {
                    if ((question + answer).length() <= config.getChunkSize()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Q", question);
                        jsonObject.put("A", answer);
                        objects.add(createSplitResult(jsonObject.toJSONString(), answer, "QA"));
                    } else {
                        // The answer alone is split, with the chunk size reduced by the question
                        // length, and each piece is paired with the full question. For example, a
                        // chunk size of 500 and a 120-character question give answer pieces sized
                        // for 380 characters. The check above keeps the question shorter than the
                        // chunk size, so the reduced size stays positive.
                        List<Object> split = excelSplitter.doTextSplit(answer, question.length());
                        for (Object object : split) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Q", question);
                            jsonObject.put("A", object);
                            objects.add(createSplitResult(jsonObject.toJSONString(), answer, "QA"));
                        }
                    }


                }
            }
        }

        return objects;
    }

    /**
     * Every entry carries the full answer as extend content, alongside its segment type.
     */
    private SplitResult createSplitResult(String content, String answer, String segmentType) {
        final SplitResult result = new SplitResult();
        result.setContent(content);
        result.setExtendContent(answer);
        result.setSegmentType(segmentType);
        return result;
    }
}
