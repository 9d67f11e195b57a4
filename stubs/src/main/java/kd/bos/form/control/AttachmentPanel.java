// Stand-in for the host platform: an attachment panel holding the uploaded files' data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        addListener(BeforeAttachmentUploadListener.class, listener);
    }

    /** The files on the panel: maps with name, url, size, uid (and relativeUrl when stored). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
