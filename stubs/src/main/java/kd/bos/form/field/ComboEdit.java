// Stand-in for the host platform: the edit control of a combo field, holding the items offered.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** Stub-only: the items last set. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
