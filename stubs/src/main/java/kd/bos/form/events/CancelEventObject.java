// Stand-in for the host platform: an event its listeners may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventObject extends EventObject {

    private boolean cancel;

    public CancelEventObject(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
