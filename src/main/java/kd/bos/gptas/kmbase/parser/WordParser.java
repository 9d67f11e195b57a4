/*
 * Extracts plain text from Word input with Apache POI, using the legacy binary extractor for type
 * doc and the OOXML one for docx, then passes the text through DocumentFormatUtils.documentClear.
 * Any other type returns an empty string without reading the stream.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordParser extends AbstractParser {

    private final String type;

    public WordParser(String type) {
        this.type = type;
    }

    @Override
    public String parseText(InputStream in) throws IOException {

        // The type string is compared exactly, so case matters: "DOC" gets the empty result.
        if ("doc".equals(this.type)) {

            try (WordExtractor extractor = new WordExtractor(in)) {
                return DocumentFormatUtils.documentClear(extractor.getText());
            }

        } else if ("docx".equals(this.type)) {

            // Closing the extractor releases the document's package too.
            XWPFDocument document = new XWPFDocument(in);
            try (POITextExtractor extractor = new XWPFWordExtractor(document)) {
                return DocumentFormatUtils.documentClear(extractor.getText());
            }
        }
        return "";
    }
}
