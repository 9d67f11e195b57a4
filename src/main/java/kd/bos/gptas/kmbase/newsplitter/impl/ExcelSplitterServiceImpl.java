/*
 * Turns a JSON array of row objects into split results, one per table row, with each row's cell
 * values joined in key order by '|'. Only the three-argument split does any work; the two-argument
 * form returns an empty list. A row longer than the config chunk size is split again through
 * ExcelSplitter.doTextSplit, and every piece keeps the whole joined row as its extend content. The
 * config's separators are widened for the length of the call and restored in the finally block, so
 * the ExcelSplitter built from the same config reads the widened list.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.gptas.kmbase.newsplitter.utils.ExcelSplitter;

public class ExcelSplitterServiceImpl implements ISplitterService {
    @Override
    public List<Object> split(String content, int chunkSize) {
        return Collections.emptyList();
    }

    @Override
    public List<Object> split(String content, int chunkSize, SplitConfig config) {
        //  表格增加分割符
        // The caller's separators are put back at the end, so a config that is split again, or
        // shared with other splits, does not keep the "\\|" entry; none set counts as "".
        String separators = config.getSeparators();
        config.setSeparators("\\|," + (separators == null ? "" : separators));
        try {
            final ExcelSplitter excelSplitter = new ExcelSplitter(config);
            final List<LinkedHashMap<String, String>> rows = excelSplitter.parseArray(content);
            // Input that parses to null gives an empty list, while input that cannot be parsed
            // throws from parseArray.
            if (rows == null) {
                return Collections.emptyList();
            }
            List<Object> results = new ArrayList<>();

            for (LinkedHashMap<String, String> map : rows) {
                StringBuilder buffer = new StringBuilder();
                // index counts cells so that '|' goes between values but not after the last one:
                // cells a, b, c give "a|b|c". A null cell is appended as the text "null".
                int index = 0;
                final int size = map.entrySet().size();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String value = entry.getValue();
                    buffer.append(value);
                    if (index != size - 1) {
                        buffer.append("|");
                    }
                    index++;
                }
                // 一行表格，数据超长度，需要重新分割
                if (buffer.toString().length() > config.getChunkSize()) {
                    // A length of 0 leaves the full configured chunk size for each piece, and the
                    // separator list the splitter gets includes the '\\|' entry added above.
                    List<Object> objects = excelSplitter.doTextSplit(buffer.toString(), 0);
                    for (Object object : objects) {
                        SplitResult excelSplitResult = new SplitResult();
                        excelSplitResult.setContent((String) object);
                        excelSplitResult.setExtendContent(buffer.toString());
                        results.add(excelSplitResult);
                    }
                    continue;
                }
                SplitResult excelSplitResult = new SplitResult();
                excelSplitResult.setContent(buffer.toString());
                excelSplitResult.setExtendContent(buffer.toString());
                results.add(excelSplitResult);
            }
            return results;
        } finally {
            config.setSeparators(separators);
        }
    }
}
