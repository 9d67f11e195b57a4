// Stand-in for the host platform: a registered plug-in (class name).
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
