// Stand-in for the host platform: a progress bar polled by its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        addListener(ProgresssListener.class, listener);
    }

    /**
     * Only sets a flag; the platform's start begins client polling.
     */
    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
