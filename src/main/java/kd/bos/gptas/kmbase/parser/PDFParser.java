package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PDFParser extends AbstractParser {

    private static final Log logger = LogFactory.getLog(PDFParser.class);

    @Override
    public String parseText(InputStream in) throws IOException {
        try (PDDocument document = PDDocument.load(in)) {
            StringBuilder watermark = new StringBuilder(16);
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text) {
                    if (text.getTextMatrix().getShearX() == 0 && text.getTextMatrix().getShearY() == 0) {
                        super.processTextPosition(text);
                    } else {
                        watermark.append(text.toString());
                    }
                }
            };
            stripper.setSortByPosition(true);
            String content = stripper.getText(document);
            // 替换掉非法字符
            content = content.replace("\u0000", "");
            if (watermark.length() > 0) {
                // 水印内容忽略
                logger.warn("存在水印内容,已忽略：{}", watermark.toString());
            }
            return DocumentFormatUtils.documentClear(content);
        }
    }
}
