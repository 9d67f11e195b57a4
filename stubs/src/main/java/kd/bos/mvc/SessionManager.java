// Stand-in for the host platform: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Stub-only: a view opened. */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Stub-only: a view closed. */
    public void remove(String pageId) {
        views.remove(pageId);
    }

    /** Stub-only: forgets every view. */
    public void clear() {
        views.clear();
    }
}
