// Stand-in for the host platform: a list about to export its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {

    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}
