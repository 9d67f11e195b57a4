/*
 * Loads a PDF with PDFBox and cuts it into chunks of at most getSplitPages() pages, each returned
 * as its own in-memory stream. A document no longer than that limit, or one that fails to load or
 * save, yields an empty list instead of chunks.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PDFDocumentSplitter extends DocumentSplitter {

    private static final Logger log = LoggerFactory.getLogger(PDFDocumentSplitter.class);

    public PDFDocumentSplitter(String url, PushbackInputStream inputStream, int splitPages) {
        super(url, inputStream, splitPages);
    }

    @Override
    protected List<InputStream> doSplit(PushbackInputStream inputStream) {
        try (PDDocument doc = PDDocument.load(inputStream)) {
            // With a limit of 10, a 10-page file returns no chunks, while an 11-page file is
            // split.
            if (doc.getNumberOfPages() <= this.getSplitPages()) {
                return Collections.emptyList();
            }
            Splitter splitter = new Splitter();
            // The Splitter starts a new document every N pages, so 25 pages at N=10 give chunks of
            // 10, 10 and 5.
            splitter.setSplitAtPage(this.getSplitPages());
            List<PDDocument> documents = splitter.split(doc);
            List<InputStream> list = new ArrayList<>(16);
            for (PDDocument pdDocument : documents) {
                MyByteArrayOutputStream out = new MyByteArrayOutputStream();
                pdDocument.save(out);
                list.add(out.newInputStream());
                pdDocument.close();
                out.close();
            }
            return list;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        return Collections.emptyList();
    }

    @Override
    protected String getFileType() {
        return "pdf";
    }
}
