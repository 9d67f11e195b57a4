// Stand-in for the host platform: a tree node checked or unchecked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
