/*
 * Reads the whole stream as UTF-8 text and returns it unchanged, with no cleanup step.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class TextParser extends AbstractParser {

    @Override
    public String parseText(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
