// Stand-in for the host platform: Aspose.Words document; no licensed library, so it opens nothing.
package com.aspose.words;

import java.io.InputStream;
import java.io.OutputStream;

public class Document {

    /**
     * Throws here; Aspose.Words loads the document from the stream.
     */
    public Document(InputStream stream) throws Exception {
        throw new UnsupportedOperationException("Aspose.Words is not available in this build.");
    }

    public int getPageCount() {
        throw new UnsupportedOperationException();
    }

    public Document extractPages(int index, int count) {
        throw new UnsupportedOperationException();
    }

    public int getOriginalLoadFormat() {
        throw new UnsupportedOperationException();
    }

    public void save(OutputStream stream, int saveFormat) {
        throw new UnsupportedOperationException();
    }
}
