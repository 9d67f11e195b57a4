// Stand-in for the host platform: a button (also an upload button).
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {

    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }
}
