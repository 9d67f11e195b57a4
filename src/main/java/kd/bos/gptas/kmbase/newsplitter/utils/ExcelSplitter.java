/*
 * Holds a SplitConfig and provides the two steps that the table and Q&A splitters share: parsing
 * JSON content into a list of row maps, and splitting overlong text again with a
 * RecursiveCharacterTextSplitter set up from the same config.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.impl.TextSplitterServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExcelSplitter {

    private static final Log logger = LogFactory.getLog(ExcelSplitter.class);

    private final SplitConfig config;

    public ExcelSplitter(SplitConfig config) {
        this.config = config;
    }

    public List<Object> doTextSplit(String content, int length) {
        // 配置文本分割器进行表格内容的进一步分块
        final RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
        // length is room already taken by text the caller adds, so the size becomes the chunk size
        // minus length. A configured chunk size of 0 means a fixed 300 and ignores length.
        recursiveCharacterTextSplitter.setChunkSize(config.getChunkSize() != 0 ? config.getChunkSize() - length : 300);
        recursiveCharacterTextSplitter.setChunkOverlap(config.getChunkover());
        // Separators come as one comma-separated string of regexes, so no entry can contain a
        // comma, and the separators must be set.
        recursiveCharacterTextSplitter.setSeparators(Arrays.asList(config.getSeparators().split(",")));
        recursiveCharacterTextSplitter.setKeepSeparator(false);

        return new TextSplitterServiceImpl(recursiveCharacterTextSplitter).split(content, 0);
    }

    public List<LinkedHashMap<String, String>> parseArray(String content) {
        try {
            // Any parse failure is logged and rethrown as a KDBizException with a localized
            // message.
            return SerializationUtils.fromJsonString(content, List.class);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("数据解析失败，请检查数据格式是否正确。", "ExcelSplitter_0",
                    "bos-gptas-km"));
        }
    }
}
