// Stand-in for the host platform: a click about to happen, cancellable.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

public class BeforeClickEvent extends CancelEventObject {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
