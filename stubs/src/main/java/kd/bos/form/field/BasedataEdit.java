/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料字段编辑：必录标记与选择列表（F7）的监听。
 */
public class BasedataEdit extends Control {

    private final BasedataProp property;
    private boolean mustInput;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    /**
     * Host part: the edit of a basedata field.
     */
    public BasedataEdit(BasedataProp property) {
        super(property.getName());
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (listener != null && !beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Host part.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    /**
     * Host part: opens the selection list for a row: fires beforeF7Select and returns the records of
     * the referenced entity that pass the filters the listeners added.
     */
    public List<DynamicObject> showF7(int row) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        return Arrays.asList(BusinessDataServiceHelper.load(property.getBaseEntityId(), "id",
                evt.getCustomQFilters().toArray(new QFilter[0])));
    }
}
