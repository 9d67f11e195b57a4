// Stand-in for the host platform: the grid showing an entry's rows.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final Map<Integer, String> rowColors = new HashMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(RowClickEventListener.class, listener);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowColors.put(row, color);
        }
    }

    /** Stub-only: row index to the background colour set for it. */
    public Map<Integer, String> getRowColors() {
        return rowColors;
    }
}
