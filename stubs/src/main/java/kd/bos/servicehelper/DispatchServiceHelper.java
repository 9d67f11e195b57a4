// Stand-in for the host platform: calls services registered under cloud, app and service name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Stand-in only: registers the object whose public methods serve the calls. */
    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    static void clear() {
        SERVICES.clear();
    }

    /** Calls the public method of that name and argument count on the registered service. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("No service registered: " + cloud + "/" + app + "/" + service);
        }
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(impl, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause.getMessage(), cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + "/" + params.length + " on " + service);
    }
}
