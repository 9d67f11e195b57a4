// Stand-in for the host platform: an operation about to run (source: the operate), cancellable.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventObject {

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
