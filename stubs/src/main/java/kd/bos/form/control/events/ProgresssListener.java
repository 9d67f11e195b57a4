// Stand-in for the host platform: hears progress bar polls.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
