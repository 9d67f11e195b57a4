package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Inputs of the parser, splitter and OCR tests: a knowledge base config, PDF files, temp files. */
public final class ParserFixtures {

    private ParserFixtures() {
    }

    /** Saves the config of an entity (chunk size 40, separator a line break), with extra field/value pairs. */
    public static void saveConfig(String entity, Object... fieldValues) {
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_knl_kmconfig"));
        Object[] all = ArrayUtils.addAll(new Object[]{"number", entity, "kmformid", entity, "chunksize", 40,
                "separators", "\n", "indexmethod", EmbeddingModel.values()[0].name()}, fieldValues);
        for (int i = 0; i < all.length; i += 2) {
            config.set((String) all[i], all[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /** A PDF whose page i reads "page i". */
    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 12);
                    text.newLineAtOffset(50, 700);
                    text.showText("page " + i);
                    text.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Keeps the bytes in the temp file cache, as an upload does; returns the url. */
    public static String tempFile(String name, byte[] content) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content);
    }
}
