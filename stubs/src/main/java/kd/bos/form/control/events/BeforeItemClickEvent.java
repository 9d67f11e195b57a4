// Stand-in for the host platform: a toolbar item about to be clicked, cancellable.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

public class BeforeItemClickEvent extends CancelEventObject {

    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
