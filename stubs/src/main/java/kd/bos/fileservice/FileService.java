// Stand-in for the host platform: the file service, on a temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;

import kd.bos.exception.KDBizException;

public class FileService {

    private final Path root;
    private final List<String> forbiddenExtensions = new CopyOnWriteArrayList<>();

    FileService(Path root) {
        this.root = root;
    }

    /** Writes the item's stream under its path and returns that path. */
    public String upload(FileItem item) {
        String ext = FilenameUtils.getExtension(item.getName());
        if (forbiddenExtensions.contains(ext)) {
            throw new KDBizException("File type not allowed: " + item.getName());
        }
        try {
            Path file = resolve(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(item.getInStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(resolve(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new KDBizException("File not found: " + path);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The live list: callers may add to it. */
    public List<String> getForbiddenExtensions() {
        return forbiddenExtensions;
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }
}
