/*
 * Splits Markdown text line by line into documents, one per heading section, each tagged with the
 * path of headings above it. A heading line first flushes the body gathered so far through
 * addDocument and then updates the heading stack. The heading stack is a six-slot array shared by
 * splitText and addDocument. A fence opened with ``` or ~~~ makes every line copied as body until
 * a line starting with the same three characters, so # lines inside code are never headings.
 */
package kd.bos.gptas.common.splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Markdown 按标题拆分：每个标题下的正文为一个文档，文档带有所在的各级标题；代码块中的 # 不作为标题
 */
public class MarkdownHeaderTextSplitter {

    /**
     * Matched against the trimmed line, so indented headings count too. The lazy group 2 leaves
     * out an optional closing run of # and trailing spaces, so "## Setup ##" gives group 1 "##"
     * and group 2 "Setup".
     */
    private static final Pattern HEADER = Pattern.compile("^(#{1,6})\\s+(.+?)(\\s+#+)?\\s*$");

    public List<Document> splitText(String text) {
        List<Document> documents = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return documents;
        }
        // Slot k holds the heading of level k+1.
        String[] headers = new String[6];
        StringBuilder content = new StringBuilder();
        String fence = null;
        // Splits on both \n and \r\n line ends.
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            // The opening fence line itself falls through to the heading check below, where the
            // non-null fence sends it to the body.
            if (fence == null && (trimmed.startsWith("```") || trimmed.startsWith("~~~"))) {
                fence = trimmed.substring(0, 3);
            } else if (fence != null && trimmed.startsWith(fence)) {
                fence = null;
                content.append(line).append('\n');
                continue;
            }
            Matcher matcher = HEADER.matcher(trimmed);
            if (fence == null && matcher.matches()) {
                // Flushes before the heading state changes, so the previous body keeps its own
                // heading path.
                addDocument(documents, headers, content);
                int level = matcher.group(1).length();
                // Rebuilt as marks, one space and title, so "##   Setup ##" is stored as "##
                // Setup".
                headers[level - 1] = matcher.group(1) + " " + matcher.group(2);
                // Clears every deeper level. After "# A", "## B", "### C", a new "## D" leaves the
                // path ["# A", "## D"].
                Arrays.fill(headers, level, headers.length, null);
                content.setLength(0);
            } else {
                content.append(line).append('\n');
            }
        }
        // Flushes the last section; text before the first heading becomes a document with an empty
        // heading list.
        addDocument(documents, headers, content);
        return documents;
    }

    /**
     * 标题下没有正文时不生成文档
     */
    private static void addDocument(List<Document> documents, String[] headers, StringBuilder content) {
        // A heading followed only by blank lines yields nothing, and its heading still stays on
        // the stack for deeper sections.
        String text = content.toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // Skipped levels leave null slots, so "# A" directly followed by "### C" gives the path
        // ["# A", "### C"].
        List<String> headerPath = new ArrayList<>(headers.length);
        for (String header : headers) {
            if (header != null) {
                headerPath.add(header);
            }
        }
        documents.add(new Document(headerPath, text));
    }

    /**
     * 拆分出的文档：所在的各级标题（如 "# 安装"、"## 配置"）和正文
     */
    public static class Document {

        private final List<String> headers;

        private final String content;

        public Document(List<String> headers, String content) {
            this.headers = headers;
            this.content = content;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public String getContent() {
            return content;
        }

        /**
         * 分段保存的文本：各级标题各占一行，其后是正文
         */
        @Override
        public String toString() {
            // Only text that came before any heading has no headings.
            if (headers.isEmpty()) {
                return content;
            }
            return String.join("\n", headers) + "\n" + content;
        }
    }
}
