// Stand-in for the host platform: hears files about to be uploaded to an attachment panel.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {

    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
