/*
 * Splits Markdown by headers through the parent splitter, then cuts any section whose rendered
 * form exceeds 1000 characters into overlapping pieces of its body, each carrying the section's
 * headers again.
 */
package kd.bos.gptas.common.splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

/**
 * 按标题拆分 Markdown，超长的文档再按段落、行和句子拆成多个，拆出的文档保留原来的标题
 */
public class LargeMarkdownSplitter extends MarkdownHeaderTextSplitter {

    private static final int MAX_LENGTH = 1000;

    private static final int OVERLAP = 100;

    @Override
    public List<Document> splitText(String text) {
        List<Document> documents = new ArrayList<>();
        for (Document document : super.splitText(text)) {
            // Header overhead is whatever toString adds beyond the body. Subtracting it from the
            // chunk size aims to keep each piece, with its headers, within the 1000 limit.
            int headerLength = document.toString().length() - document.getContent().length();
            if (document.toString().length() <= MAX_LENGTH) {
                documents.add(document);
                continue;
            }
            RecursiveCharacterTextSplitter textSplitter = new RecursiveCharacterTextSplitter();
            // The floor of 200 covers very long headers; for example, 900 characters of headers
            // would otherwise leave 100, which equals the overlap.
            textSplitter.setChunkSize(Math.max(MAX_LENGTH - headerLength, OVERLAP * 2));
            textSplitter.setChunkOverlap(OVERLAP);
            textSplitter.setKeepSeparator(true);
            // Tried in list order, from paragraph breaks through line breaks and sentence ends
            // down to spaces.
            textSplitter.setSeparators(Arrays.asList("\\n\\n", "\\n", "。", "\\.", " "));
            for (String part : textSplitter.splitText(document.getContent())) {
                documents.add(new Document(document.getHeaders(), part));
            }
        }
        return documents;
    }
}
