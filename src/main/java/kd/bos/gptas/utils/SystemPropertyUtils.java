/*
 * Reads a system property, letting a tenant-prefixed key override the plain one.
 */
package kd.bos.gptas.utils;

/**
 * 系统属性读取工具
 */
public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * 读取租户的系统属性：先取租户专属的"租户id.属性名"，没有再取"属性名"
     *
     * @return 属性值，都没有时为 null
     */
    public static String getProptyByTenant(String key, String tenantId) {
        // A null tenant skips the prefixed lookup.
        String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return value != null ? value : System.getProperty(key);
    }
}
