/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Base of a bill form's plug-ins. The host sets the view; model, page cache and controls are
 * the view's. Every event method does nothing here.
 */
public class AbstractBillPlugIn implements ClickListener {

    private IFormView view;

    public AbstractBillPlugIn() {
    }

    public IFormView getView() {
        return view;
    }

    /** Host part: set by the view that creates the plug-in. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public Control getControl(String key) {
        return view == null ? null : view.<Control>getControl(key);
    }

    /** Makes this plug-in receive the clicks of the controls with these keys. */
    public void addClickListeners(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
