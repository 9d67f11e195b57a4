/*
 * Splits text with the first separator in the list that matches anywhere in it, using the
 * inherited splitTextWithRegex. Runs of pieces no longer than chunkSize are combined with the
 * inherited mergeSplits. A longer piece is split again using only the separators after the chosen
 * one, and the result keeps the order of the text.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 递归字符拆分：按分隔符（正则形式，如 "\\n"）的顺序，用文本中出现的第一个分隔符拆分，
 * 不超过分块长度的片段合并为分块，超长的片段再用其后的分隔符继续拆分；没有可用的分隔符时片段保持完整。
 */
public class RecursiveCharacterTextSplitter extends TextSplitter {

    /**
     * Regular expressions tried in order. By default: a blank line, then a line break, then a
     * space.
     */
    private List<String> separators = Arrays.asList("\\n\\n", "\\n", " ");

    public void setSeparators(List<String> separators) {
        this.separators = separators;
    }

    @Override
    public List<String> splitText(String text) {
        // Null or empty text gives an empty list.
        if (StringUtils.isEmpty(text)) {
            return new ArrayList<>(0);
        }
        return splitText(text, separators);
    }

    private List<String> splitText(String text, List<String> candidateSeparators) {
        String separator = null;
        List<String> nextSeparators = Collections.emptyList();
        for (int i = 0; i < candidateSeparators.size(); i++) {
            String candidate = candidateSeparators.get(i);
            // Separators that are empty or absent from the text are skipped. With the defaults and
            // a text that has line breaks but no blank line, "\\n" is chosen and only " " remains
            // for the recursion.
            if (StringUtils.isNotEmpty(candidate) && Pattern.compile(candidate).matcher(text).find()) {
                separator = candidate;
                nextSeparators = candidateSeparators.subList(i + 1, candidateSeparators.size());
                break;
            }
        }
        // No separator matches, so the trimmed text becomes one chunk even if it is longer than
        // chunkSize, and blank text gives nothing.
        if (separator == null) {
            return whole(text);
        }

        List<String> chunks = new ArrayList<>();
        // 保留分隔符时片段已带有分隔符，合并时不再插入
        String mergeSeparator = keepSeparator ? "" : separator;
        List<String> goodSplits = new ArrayList<>();
        for (String split : splitTextWithRegex(text, separator, keepSeparator)) {
            if (lengthFunction.apply(split) <= chunkSize) {
                goodSplits.add(split);
                continue;
            }
            // Earlier short pieces are flushed before the long piece, so chunks stay in text
            // order.
            if (!goodSplits.isEmpty()) {
                chunks.addAll(mergeSplits(goodSplits, mergeSeparator));
                goodSplits = new ArrayList<>();
            }
            // When no separators are left, an over-long piece is kept whole apart from trimming.
            chunks.addAll(nextSeparators.isEmpty() ? whole(split) : splitText(split, nextSeparators));
        }
        if (!goodSplits.isEmpty()) {
            chunks.addAll(mergeSplits(goodSplits, mergeSeparator));
        }
        return chunks;
    }

    private static List<String> whole(String text) {
        String chunk = text.trim();
        return chunk.isEmpty() ? new ArrayList<>(0) : new ArrayList<>(Collections.singletonList(chunk));
    }
}
