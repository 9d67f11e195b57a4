// Stand-in for the host platform: files uploaded to a control, cancellable with a message.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

public class UploadEvent extends CancelEventObject {

    private final Object[] urls;
    private final Object[] names;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls, Object[] names) {
        super(source);
        this.urls = urls;
        this.names = names;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
