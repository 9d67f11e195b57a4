// Stand-in for the host platform: permission checks; grants unless told to deny.
package kd.bos.permission.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class PermissionService {

    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    private static volatile QFilter viewFilter;

    public boolean checkPermission(long userId, String appId, String entityId, String permItemId) {
        return !DENIED.contains(userId + "/" + entityId);
    }

    /** The filter given with setViewPermFilter; by default one that every record passes. */
    public QFilter getViewPermFilter(long userId, String appId, String entityId) {
        return viewFilter != null ? viewFilter : new QFilter("id", "is not null", null);
    }

    /** Stub-only: checkPermission refuses this user for this entity. */
    public static void denyUser(long userId, String entityId) {
        DENIED.add(userId + "/" + entityId);
    }

    /** Stub-only: the filter getViewPermFilter returns. */
    public static void setViewPermFilter(QFilter filter) {
        viewFilter = filter;
    }

    /** Stub-only: grants everything again and drops the view filter. */
    public static void resetStub() {
        DENIED.clear();
        viewFilter = null;
    }
}
