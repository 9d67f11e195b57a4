// Stand-in for the host platform: tenant settings, read from the JVM system properties.
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
