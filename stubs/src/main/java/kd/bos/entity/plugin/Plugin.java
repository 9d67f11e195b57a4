// Stand-in for the host platform: a registered plug-in (class name).
package kd.bos.entity.plugin;

public class Plugin {
    private String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
