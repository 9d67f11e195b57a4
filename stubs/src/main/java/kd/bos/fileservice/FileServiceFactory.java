// Stand-in for the host platform: hands out the attachment file service.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {

    private static FileService attachment;

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null) {
            try {
                attachment = new FileService(Files.createTempDirectory("stub-fileservice"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachment;
    }
}
