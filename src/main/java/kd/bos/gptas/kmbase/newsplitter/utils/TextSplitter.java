/*
 * Base class for text splitters. Subclasses implement splitText, and this class supplies the size
 * settings plus helpers that cut text by a regex separator and merge the pieces into chunks of at
 * most chunkSize, letting each chunk repeat up to chunkOverlap of the previous chunk's tail. Sizes
 * are measured with lengthFunction, which counts characters unless it is replaced. The static
 * truncateText is a separate word-wrap path.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class TextSplitter {

    /**
     * This is the upper bound for a merged chunk. A single piece longer than this is still emitted
     * as a chunk of its own.
     */
    protected int chunkSize = 4000;
    protected int chunkOverlap = 200;

    protected Function<String, Integer> lengthFunction = text -> text.length();

    protected boolean keepSeparator;

    protected boolean addStartIndex;

    public abstract List<String> splitText(String text);

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getChunkOverlap() {
        return chunkOverlap;
    }

    public void setChunkOverlap(int chunkOverlap) {
        this.chunkOverlap = chunkOverlap;
    }

    public Function<String, Integer> getLengthFunction() {
        return lengthFunction;
    }

    public void setLengthFunction(
            Function<String, Integer> lengthFunction) {
        this.lengthFunction = lengthFunction;
    }

    public boolean isKeepSeparator() {
        return keepSeparator;
    }

    public void setKeepSeparator(boolean keepSeparator) {
        this.keepSeparator = keepSeparator;
    }

    public boolean isAddStartIndex() {
        return addStartIndex;
    }

    public void setAddStartIndex(boolean addStartIndex) {
        this.addStartIndex = addStartIndex;
    }

    /**
     * Join documents using separator.
     *
     * @param docs      documents to join
     * @param separator separator placed between documents
     * @return the trimmed joined text, or null if it is empty
     */
    private String joinDocs(List<String> docs, String separator) {
        String text = String.join(separator, docs).trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Merge splits into chunks.
     *
     * @param splits    pieces of text to merge
     * @param separator separator pattern the pieces were split by
     * @return merged chunks
     */
    protected List<String> mergeSplits(List<String> splits, String separator) {
        // separator is in regex form and its length is taken as is, so "\\n" counts as 2 even
        // though joining inserts a one-character newline.
        int separatorLength = lengthFunction.apply(separator);

        List<String> docs = new ArrayList<>();
        List<String> currentDoc = new ArrayList<>(10);
        int total = 0;

        for (String split : splits) {
            int length = lengthFunction.apply(split);

            // A piece that would push the current chunk past chunkSize closes that chunk first.
            // The separator is counted only when the chunk already holds a piece.
            if (total + length + (!currentDoc.isEmpty() ? separatorLength : 0) > chunkSize) {

                if (!currentDoc.isEmpty()) {
                    String doc = joinDocs(currentDoc, getSeparator(separator));
                    if (doc != null) {
                        docs.add(doc);
                    }
                    // Keep on popping if:
                    // - we have a larger chunk than in the chunk overlap
                    // - or if we still have any chunks and the length is long
                    while (total > chunkOverlap
                            || (total + length + (!currentDoc.isEmpty() ? separatorLength : 0) > chunkSize && total > 0)) {
                        // Removing the head piece also removes one separator, unless it is the
                        // only piece. Example with chunkSize 10, chunkOverlap 5 and separator " "
                        // over aaaa, bbbb, cccc: total reaches 9, and cccc would make 14, so "aaaa
                        // bbbb" is emitted. Popping aaaa leaves 4, which is within the overlap and
                        // leaves room, so the next chunk is "bbbb cccc". With chunkOverlap 3, bbbb
                        // is popped too and the second chunk is "cccc".
                        total -= lengthFunction.apply(currentDoc.get(0)) + (currentDoc.size() > 1 ? separatorLength : 0);
                        currentDoc.remove(0);

                    }
                }
            }

            currentDoc.add(split);
            total += length + (currentDoc.size() > 1 ? separatorLength : 0);

        }
        String doc = joinDocs(currentDoc, getSeparator(separator));
        if (doc != null) {
            docs.add(doc);
        }

        return docs;
    }

    /**
     * Split text with regex.
     *
     * @param text          text to be split
     * @param separator     separator char of matching pattern
     * @param keepSeparator whether contain separator
     * @return the non-empty pieces
     */
    public static List<String> splitTextWithRegex(String text, String separator, boolean keepSeparator) {
        List<String> splits;

        // An empty or null separator keeps the whole text as one piece, and empty text then yields
        // no pieces.
        if (StringUtils.isNotEmpty(separator)) {
            String newSepartor = separator;

            if (keepSeparator) {
                // The lookbehind splits just after each match, so the separator stays at the end
                // of the piece before it: "a.b" with "\\." gives "a." and "b" here, and "a" and
                // "b" without it.
                newSepartor = "(?<=" + separator + ")";
            }

            splits = Arrays.asList(text.split(newSepartor));
        } else {
            splits = Collections.singletonList(text);
        }
        return splits.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    /**
     * Maps the escaped regex forms used as separators back to the literal text placed between
     * pieces when they are joined; any other value is used as given.
     */
    private static String getSeparator(String separator) {
        switch (separator) {
            case "\\n\\n":
                return "\n\n";
            case "\\n":
                return "\n";
            case "\\.":
                return ".";
            case "\\?":
                return "?";
            case "\\|":
                return "|";
            default:
                return separator;
        }
    }

    /**
     * Greedy word wrap on whitespace that rejoins words with single spaces. With maxLength 10,
     * "hello world abcdefghijklmno" gives "hello", "world", "abcdefghij", "klmno". Null text or a
     * maxLength of zero or less gives an empty list.
     */
    public static List<String> truncateText(String text, int maxLength) {
        List<String> truncatedTexts = new ArrayList<>();

        if (text == null || maxLength <= 0) {
            return truncatedTexts;
        }

        final String[] words = text.split("\\s+");
        StringBuilder currentText = new StringBuilder();

        for (String word : words) {
            if (currentText.length() + word.length() + 1 > maxLength) {
                if (currentText.length() > 0) {
                    truncatedTexts.add(currentText.toString().trim());
                    currentText = new StringBuilder(); // 重新初始化
                }

                // An overlong word is cut into maxLength pieces, but safeSubString may move a cut
                // forward past an image tag, which makes that piece longer. The remainder of the
                // word starts the next line.
                while (word.length() > maxLength) {
                    final int end = safeSubString(word, maxLength);
                    truncatedTexts.add(word.substring(0, end));
                    word = word.substring(end);
                }
            }

            if (currentText.length() > 0) {
                currentText.append(" ");
            }
            currentText.append(word);
        }

        if (currentText.length() > 0) {
            truncatedTexts.add(currentText.toString().trim());
        }

        return truncatedTexts;
    }


    /**
     * Returns a cut position at or after end that does not fall inside a <cvp.img>...</cvp.img>
     * span. If an opening tag at or before end is still open there, the cut moves to just past the
     * next closing tag, one character further when a ')' follows it. With no opening tag, or no
     * closing tag after it, end is returned.
     */
    private static int safeSubString(String text, int end) {
        int startTagIndex = text.lastIndexOf("<cvp.img>", end);
        if (startTagIndex == -1) {
            return end; // 未在 "<cvp.img>" 内部
        }

        int endTagIndex = text.lastIndexOf("</cvp.img>", end);
        if (endTagIndex == -1 || endTagIndex < startTagIndex) {
            endTagIndex = text.indexOf("</cvp.img>", end);
            if (endTagIndex == -1) {
                return end; // 没有找到 "</cvp.img>"
            }
        }

        if (endTagIndex + 10 < text.length() && text.charAt(endTagIndex + 10) == ')') {
            endTagIndex = endTagIndex + "</cvp.img>".length() + 1;
        } else {
            endTagIndex = endTagIndex + "</cvp.img>".length();
        }
        return Math.max(endTagIndex, end);
    }


    /**
     * Returns the last chunkOverlap characters of text, starting after the first separator in that
     * tail when one is found and non-blank text follows it. For example, "abc. def" with overlap 5
     * and separator "." has the tail ". def" and returns " def". Text no longer than chunkOverlap
     * is returned whole, and null gives "".
     */
    public String getChunkOverText(String text, String separator){
        if (text != null) {
            if (text.length() - chunkOverlap > 0) {
                String substring = text.substring(text.length() - chunkOverlap);//取末尾 chunkOverlap 个字符
                int i = substring.indexOf(separator);
                if (i != -1) {
                    String finalText = substring.substring(i + 1);
                    if (!finalText.trim().isEmpty()) {
                        return finalText;
                    }
                }

                return substring;
            } else {
                return text;
            }
        }
        return "";
    }
}
