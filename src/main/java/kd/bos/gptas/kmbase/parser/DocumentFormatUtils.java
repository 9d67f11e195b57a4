/*
 * Removes page numbers, a fixed page template line and table-of-contents-like runs of short lines
 * from extracted text. documentClear walks the lines once and collapses repeated blank lines. It
 * buffers lines that the private predicates classify as page markers or directory entries. A
 * buffered run is put back only when a normal line or the end of the text follows it and the run
 * holds at most five lines.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class DocumentFormatUtils {
    private static final Pattern pageNumberPattern = Pattern.compile("\\d+/\\d+");
    private static final String pageTemplate= "\u2462秘密信息 严禁泄露";

    public static String documentClear(final String doc) {
        final int minLines = 5;
        List<String> lines = new ArrayList<>(64);
        List<String> dir = new ArrayList<>(12);
        int blankLineCount = 0;
        // Example: a run of six short lines such as "第一章 总则" followed by body text is dropped,
        // while a run of three is kept in place. Every kept line gets a trailing '\n', so an empty
        // input gives "\n".
        for (String line: doc.split("\n")) {
            if (StringUtils.isBlank(line)) {
                blankLineCount++;
                // Only the first blank line of a series survives. It then reaches the directory
                // test below, where a blank line counts as an entry.
                if (blankLineCount >= 2) {
                    continue;
                }
            } else {
                blankLineCount = 0;
            }
            if (isPageNumber(line) || isPageTemplate(line, pageTemplate) || isDirectoryEntry(line)) {
                dir.add(line);
            } else {
                // A buffered run of more than five lines is never flushed here and is discarded by
                // the clear below.
                if (!dir.isEmpty() && dir.size() <= minLines) {
                    lines.addAll(dir);
                    dir.clear();
                }
                if (!isPageTemplate(line, pageTemplate)) {
                    lines.add(line);
                    dir.clear();
                }
            }
        }
        if (!dir.isEmpty() && dir.size() <= minLines) {
            lines.addAll(dir);
        }
        StringBuilder ret = new StringBuilder(doc.length());
        for (String line: lines) {
            ret.append(line).append('\n');
        }
        return ret.toString();
    }
    private static boolean isPageNumber(String line) {
        return pageNumberPattern.matcher(trimInline(line)).matches();
    }

    private static boolean isPageTemplate(String line, String... pageTemplates) {
        line = line.trim();
        for(String t: pageTemplates) {
            if (line.startsWith(t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDirectoryEntry(String line) {
        if (line.length() < 18
                && line.indexOf('，') == -1
                && line.indexOf('。') == -1
                && line.indexOf('；') == -1
                && line.indexOf('？') == -1
                && line.indexOf('、') == -1) {
            line = line.replace('第', ' ').replace('(', ' ').replace('（', ' ')
                    .replace("\u3000", "").trim();
            // '第' and both kinds of opening bracket were turned into spaces and trimmed first, so
            // "第三章" and "（一）" both reach this test starting with a numeral.
            boolean ret = line.isEmpty() || line.equals("\r")
                    || line.startsWith("一") || line.startsWith("二") || line.startsWith("三") || line.startsWith("四")
                    || line.startsWith("五") || line.startsWith("六") || line.startsWith("七") || line.startsWith("八")
                    || line.startsWith("九") || line.startsWith("十") || line.startsWith("目录")
                    || line.startsWith("附录") || line.startsWith("附则");
            if (!ret) {
                // This second try runs after removing inner spaces, so a spaced heading such as "目
                // 录" still matches.
                line = trimInline(line);
                return line.startsWith("目录") || line.startsWith("附录") || line.startsWith("附则");
            }
            return ret;
        }
        return false;
    }
    private static String trimInline(String line) {
        StringBuilder s = new StringBuilder(line.length());
        for(char ch: line.toCharArray()) {
            if (ch != ' ' && ch != '\u3000' && ch != '\r') {
                s.append(ch);
            }
        }
        return s.toString();
    }
}
