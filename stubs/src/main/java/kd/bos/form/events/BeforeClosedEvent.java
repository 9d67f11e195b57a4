// Stand-in for the host platform: a form about to close, cancellable.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventObject {

    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
