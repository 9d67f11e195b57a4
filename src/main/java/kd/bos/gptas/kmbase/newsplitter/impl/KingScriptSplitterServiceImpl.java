/*
 * Trims each segment found between '####################' lines and cuts it into consecutive
 * windows of chunkSize characters, dropping blank segments and blank pieces. Blank content gives
 * an empty list.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;

/**
 * 按分隔行拆分代码，再按 chunkSize 个字符分块
 */
public class KingScriptSplitterServiceImpl implements ISplitterService {


    @Override
    public List<Object> split(String content, int chunkSize) {
        List<Object> splittedLists = new ArrayList<>();
        if (StringUtils.isBlank(content)) {
            return splittedLists;
        }
        // 按算法名分块
        String[] segs = content.split("####################");
        for (String seg : segs) {
            final String segStr = seg.trim();
            if (StringUtils.isBlank(segStr)) {
                continue;
            }
            // Windows do not overlap: a 250-character segment with chunkSize 100 gives [0,100),
            // [100,200) and [200,250), and each piece is trimmed again.
            final int strLength = segStr.length();
            int start = 0;
            int end = chunkSize;
            // 算法内容分块
            while (start < strLength) {
                if (end > strLength) {
                    end = strLength;
                }
                String tempSeg = segStr.substring(start, end).trim();
                if (!StringUtils.isBlank(tempSeg)) {
                    splittedLists.add(tempSeg);
                }
                // chunkSize must be above zero, because start only moves forward by chunkSize.
                start = start + chunkSize;
                end = end + chunkSize;
            }
        }


        return splittedLists;
    }

}
