/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;

/**
 * The grid of an entry; its key is the entry key.
 */
public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<Control> controls = new ArrayList<>();
    private final Set<String> updatedColumns = new LinkedHashSet<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String entryKey) {
        super(entryKey);
    }

    public String getEntryKey() {
        return getKey();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (listener != null && !rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (listener != null && !dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (listener != null && !selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    /** The selected row indexes (a copy; empty when none). */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects these rows, replacing the selection. */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    /** The field edits of the grid's columns (mutable; the host fills it). */
    public List<Control> getControls() {
        return controls;
    }

    /** Refreshes the format of a column; recorded. */
    public void updateColFmt(String columnKey) {
        updatedColumns.add(columnKey);
    }

    /** Host part: the columns whose format was refreshed. */
    public Set<String> getUpdatedColumns() {
        return updatedColumns;
    }

    /** Host part: fires {@code entryGridBindData} to the data-bind listeners. */
    public void bindData() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(evt);
        }
    }

    /**
     * Host part: clicks a row. Selects it, makes it the entry's current row in the view's model
     * (when there is one) and fires {@code entryRowClick}.
     */
    public void clickRow(int row) {
        selectRows(row);
        IFormView view = getView();
        IDataModel model = view == null ? null : view.getModel();
        if (model != null) {
            model.setEntryCurrentRowIndex(getEntryKey(), row);
        }
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }
}
