/*
 * Wraps another DocParser so that its parsed text passes through a Cleaner built from the split
 * configuration read for the given form id. The option setters and the warning message are passed
 * straight to the wrapped parser.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public class ParseProxy implements DocParser {

    private final DocParser docParser;

    private final Cleaner cleaner;

    public ParseProxy(DocParser docParser, String formId) {
        this.docParser = docParser;
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(formId);
        this.cleaner = new Cleaner(splitConfig);
    }

    @Override
    public void setEnableOCR(final boolean enableOCR) {
        this.docParser.setEnableOCR(enableOCR);
    }

    @Override
    public void setSplitType(String splitType) {
        this.docParser.setSplitType(splitType);
    }

    @Override
    public String getWarnMsg() {
        return this.docParser.getWarnMsg();
    }

    @Override
    public String parse(final InputStream in, final String url, ParseListener listener) throws IOException {
        // The wrapped parser does all the reading and the listener callbacks; only its final text
        // is cleaned here.
        String text = this.docParser.parse(in, url, listener);
        return this.cleaner.clean(text);
    }
}
