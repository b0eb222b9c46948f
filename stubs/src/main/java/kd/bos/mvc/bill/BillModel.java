/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.mvc.bill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;

/**
 * 单据模型：表单正在编辑的单据。分录字段按行号取所在分录的行，子分录字段取父分录当前行下的行；
 * 值变化、增删行和导入时把事件发给表单插件。
 */
public class BillModel implements IDataModel {

    private final DynamicObject bill;
    private final MainEntityType type;
    private final List<AbstractBillPlugIn> plugIns;
    private final IFormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private boolean fromImport;

    /**
     * Host part: the model of a bill in a view; its events go to these plug-ins.
     */
    public BillModel(DynamicObject bill, List<AbstractBillPlugIn> plugIns, IFormView view) {
        this.bill = bill;
        this.view = view;
        this.type = (MainEntityType) bill.getDataEntityType();
        this.plugIns = plugIns;
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public boolean isFromWebApi() {
        return false;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        DynamicProperty property = (DynamicProperty) type.findProperty(key);
        Object oldValue = target.get(key);
        Object newValue = property.convert(value);
        if (QFilter.same(oldValue, newValue)) {
            return;
        }
        int index = target == bill ? 0 : row < 0 ? getEntryCurrentRowIndex(property.getParent().getName()) : row;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData(index, target, oldValue, newValue));
        plugIns.forEach(p -> p.beforePropertyChanged(args));
        target.set(key, newValue);
        dataChanged = true;
        plugIns.forEach(p -> p.propertyChanged(args));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return row(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rows.getParent() == null) {
            return -1;
        }
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey));
        plugIns.forEach(p -> p.afterAddRow(args));
        return row;
    }

    /**
     * Host part: deletes rows of an entry with the row events.
     */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp entryProp = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexes);
        plugIns.forEach(p -> p.beforeDeleteRow(before));
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        // The selection and the current row stay on the same records: later rows move down past
        // the deleted ones, and deleted rows leave the selection.
        int current = getEntryCurrentRowIndex(entryKey);
        currentRows.put(entryKey, Arrays.binarySearch(sorted, current) >= 0
                ? Math.max(0, Math.min(current, rows.size() - 1)) : shift(current, sorted));
        EntryGrid grid = view == null ? null : view.getControl(entryKey);
        if (grid != null) {
            grid.selectRows(Arrays.stream(grid.getSelectRows()).filter(r -> Arrays.binarySearch(sorted, r) < 0)
                    .map(r -> shift(r, sorted)).toArray());
        }
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rowIndexes);
        plugIns.forEach(p -> p.afterDeleteRow(after));
    }

    /** The index a kept row moves to once the deleted rows (sorted) are gone. */
    private static int shift(int row, int[] deleted) {
        return row - (int) Arrays.stream(deleted).filter(d -> d >= 0 && d < row).count();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /**
     * Host part: whether the bill was changed through the model since it was opened.
     */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void updateCache() {
        // Values go straight into the bill, so there is nothing to flush.
    }

    /**
     * Host part: imports values (header fields by key; an entry key maps to a list of rows, each a
     * map of field values) with the import flag on and no change events, then fires
     * afterImportData.
     */
    @SuppressWarnings("unchecked")
    public void importData(Map<String, Object> values) {
        fromImport = true;
        try {
            values.forEach((key, value) -> {
                if (value instanceof List) {
                    for (Map<String, Object> fields : (List<Map<String, Object>>) value) {
                        DynamicObject row = rows(key).addNew();
                        fields.forEach(row::set);
                    }
                } else {
                    bill.set(key, value);
                }
            });
            ImportDataEventArgs args = new ImportDataEventArgs(this);
            plugIns.forEach(p -> p.afterImportData(args));
        } finally {
            fromImport = false;
        }
    }

    /** The object that holds the field: the bill, or the given (else current) row of its entry. */
    private DynamicObject target(String key, int row) {
        IDataEntityProperty property = type.findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        return property.getParent() == type ? bill : row(property.getParent().getName(), row);
    }

    private DynamicObject row(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The rows of an entry; a sub-entry's rows are those under its parent entry's current row. */
    private DynamicObjectCollection rows(String entryKey) {
        EntryProp entryProp = entryProp(entryKey);
        DynamicObject holder = entryProp.getParent() == type ? bill : row(entryProp.getParent().getName(), -1);
        return holder == null ? new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), null)
                : holder.getDynamicObjectCollection(entryKey);
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty property = type.findProperty(entryKey);
        if (!(property instanceof EntryProp)) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
        }
        return (EntryProp) property;
    }
}
