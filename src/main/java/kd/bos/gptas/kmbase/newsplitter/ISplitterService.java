package kd.bos.gptas.kmbase.newsplitter;

import java.util.Collections;
import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;

/**
 * Implementations may return SplitResult items. Any other object is stored directly as segment
 * text.
 */
public interface ISplitterService {
    /**
     * 文本拆分
     *
     * @param content 文本
     * @return 拆分结果
     */
    List<Object> split(String content, int chunkSize);

    /**
     * 文本拆分
     *
     * @param content 文本
     * @return 拆分结果
     */
    default List<Object> split(String content, int chunkSize, SplitConfig config) {
        // The empty result makes CommonSplitBuilder fall back to the text splitter. Override this
        // to honour the config.
        return Collections.emptyList();
    }
}
