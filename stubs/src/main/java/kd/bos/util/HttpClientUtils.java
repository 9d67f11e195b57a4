// Stand-in for the host platform: HTTP client handing each call to an in-process handler (no network).
package kd.bos.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpClientUtils {

    public interface Handler {
        String handle(String url, Map<String, String> headers);
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    /** Stub-only: the handler that answers requests to this host. */
    public static void register(String host, Handler handler) {
        HANDLERS.put(host, handler);
    }

    /**
     * Unlike the platform client, which sends a real HTTP GET, this stub sends nothing over the
     * network: the handler registered for the URL's host answers.
     */
    public static String get(String url, Map<String, String> header, Map<String, Object> param)
            throws IOException {
        String host = new URL(url).getHost();
        Handler handler = HANDLERS.get(host);
        if (handler == null) {
            throw new IllegalStateException("No network in the stand-in and no handler for host " + host);
        }
        StringBuilder full = new StringBuilder(url);
        if (param != null) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                full.append(full.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return handler.handle(full.toString(), header);
    }
}
