// Stand-in for the host platform: hands out the attachment file service (a temporary folder, removed at exit).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FileServiceFactory {

    private static FileService attachment;

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null) {
            try {
                Path root = Files.createTempDirectory("stub-fileservice");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root.toFile())));
                attachment = new FileService(root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachment;
    }
}
