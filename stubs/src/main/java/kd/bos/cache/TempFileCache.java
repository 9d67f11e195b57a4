// Stand-in for the host platform: the temporary file cache, in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.exception.KDBizException;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the stream's content and returns the url to read it back by (timeout ignored). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(name, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new KDBizException("Cannot read temp file " + name + ": " + e.getMessage());
        }
    }

    /** Stub-only: stores the bytes and returns the url to read them back by. */
    public String saveAsUrl(String name, byte[] content) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, content.clone());
        return url;
    }

    public boolean exists(String url) {
        return url != null && files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] content = url == null ? null : files.get(url);
        if (content == null) {
            throw new KDBizException("Temp file not found: " + url);
        }
        return new ByteArrayInputStream(content);
    }

    void clear() {
        files.clear();
    }
}
