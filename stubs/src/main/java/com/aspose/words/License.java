// Stand-in for the host platform: Aspose.Words licence; it always refuses.
package com.aspose.words;

import java.io.InputStream;

public class License {

    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException("Aspose.Words licence refused: no licensed library in this build.");
    }
}
