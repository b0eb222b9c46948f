/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * The edit of a combo field; its options can be replaced at run time.
 */
public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : new ArrayList<>(comboItems);
    }

    /** Host part: the options last set. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
