/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Before a basedata field's selection list opens: the field, the row, and filters that listeners
 * add to narrow the candidates.
 */
public class BeforeF7SelectEvent {

    private final Object source;
    private final IDataEntityProperty property;
    private final int row;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row) {
        this.source = source;
        this.property = property;
        this.row = row;
    }

    /** The basedata edit. */
    public Object getSource() {
        return source;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    /** The filters added so far (mutable). */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
