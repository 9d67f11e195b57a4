// Stand-in for the host platform: a split container whose sides fold.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {

    private final Map<SplitDirection, Boolean> folded = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, boolean status) {
        folded.put(direction, status);
    }

    /** Stub-only: the last status set for a side, or null. */
    public Boolean getFlexStatus(SplitDirection direction) {
        return folded.get(direction);
    }
}
