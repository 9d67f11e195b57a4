// Stand-in for the host platform: creates plug-in instances by class name.
package kd.bos.dataentity;

public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + className + ": " + e, e);
        }
    }
}
