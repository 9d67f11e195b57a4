// Stand-in for the host platform: an entry shown as cards, with selectable rows.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private int[] selectedRows = new int[0];

    public void selectRows(int... rows) {
        selectedRows = rows.clone();
    }

    /** Stub-only: the rows last selected. */
    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
