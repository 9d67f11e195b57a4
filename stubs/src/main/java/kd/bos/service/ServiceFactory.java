// Stand-in for the host platform: hands out platform services.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    private static final PermissionService PERMISSION = new PermissionService();

    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return type.cast(PERMISSION);
        }
        throw new IllegalArgumentException("No stand-in for service " + type.getName());
    }
}
