/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 表单视图：模型、页面缓存、控件和表单插件；记录可见、可用、提示和客户端指令，
 * 由宿主部分的取值方法读回。
 */
public class FormView implements IFormView {

    private static final Log log = LogFactory.getLog(FormView.class);

    private final FormShowParameter parameter;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractBillPlugIn> plugIns = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Object> clientActions = new LinkedHashMap<>();
    private final List<String> sentFormActions = new ArrayList<>();
    private final IClientViewProxy proxy = new IClientViewProxy() {
        @Override
        public void removeAction(String actionName) {
            clientActions.remove(actionName);
        }

        @Override
        public void addAction(String actionName, Object param) {
            // This stub only stores the action under its name for getClientActions to read back,
            // where the platform sends it to the client.
            clientActions.put(actionName, param);
        }
    };
    private BillModel model;
    private Object returnData;

    FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
    }

    /** Creates the model, controls and plug-ins of a form with metadata and fires the opening events. */
    void open() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        if (type == null) {
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject bill = pk == null ? new DynamicObject(type) : DataStore.get(type.getName(), pk);
        if (bill == null) {
            throw new IllegalArgumentException("no " + type.getName() + " " + pk);
        }
        model = new BillModel(bill, plugIns, this);
        for (EntityType entity : type.getAllEntities().values()) {
            EntryGrid grid = entity == type ? null : new EntryGrid(entity.getName());
            addControl(grid);
            for (IDataEntityProperty field : entity.getFields().values()) {
                Control edit = field instanceof BasedataProp ? new BasedataEdit((BasedataProp) field)
                        : "combo".equals(((DynamicProperty) field).getFieldType())
                        ? new ComboEdit(field.getName()) : new Control(field.getName());
                addControl(edit);
                if (grid != null) {
                    grid.getControls().add(edit);
                }
            }
        }
        for (String className : type.getFormPlugins()) {
            try {
                AbstractBillPlugIn plugIn = (AbstractBillPlugIn) Class.forName(className).newInstance();
                plugIn.setView(this);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form plug-in " + className, e);
            }
        }
        EventObject e = new EventObject(this);
        plugIns.forEach(AbstractBillPlugIn::initialize);
        plugIns.forEach(p -> p.registerListener(e));
        if (pk == null) {
            plugIns.forEach(p -> p.afterCreateNewData(e));
        }
        plugIns.forEach(p -> p.afterBindData(e));
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid)
                .forEach(c -> ((EntryGrid) c).bindData());
    }

    private void addControl(Control control) {
        if (control != null) {
            control.setView(this);
            controls.put(control.getKey(), control);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        // Only IClientViewProxy is served by this stub, and any other service class gives null,
        // whereas the platform's view also serves other services.
        return serviceClass == IClientViewProxy.class ? serviceClass.cast(proxy) : null;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Host part: whether the control is shown (true until hidden). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Host part: whether the control is enabled (true until disabled). */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** Host part: whether an entry column is enabled on a row (else as the column). */
    public boolean isEnable(String key, int row) {
        Boolean value = enable.get(key + "#" + row);
        return value == null ? isEnable(key) : value;
    }

    @Override
    public void updateView(String key) {
        // Only entry grids are refreshed here, by binding their data again; for any other key this
        // stub does nothing, while the platform refreshes that control on the client.
        Control control = controls.get(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    /**
     * Messages, tips and errors are only logged and kept in a list by this stub, where the
     * platform shows them to the user.
     */
    private void record(String kind, String message) {
        log.info("{} {}: {}", parameter.getFormId(), kind, message);
        messages.add(kind + ": " + message);
    }

    /** Host part: the messages shown, in order, each as {@code kind: text} (message, tip, error). */
    public List<String> getMessages() {
        return messages;
    }

    /** Host part: the actions sent to the client through {@link IClientViewProxy}, by name. */
    public Map<String, Object> getClientActions() {
        return clientActions;
    }

    @Override
    public void showForm(FormShowParameter param) {
        param.setParentPageId(getPageId());
        FormHost.show(param);
    }

    /** Host part: the open child view of that form shown last, or null. */
    public FormView getChild(String formId) {
        FormView child = null;
        for (FormView view : FormHost.VIEWS.values()) {
            FormShowParameter p = view.getFormShowParameter();
            if (getPageId().equals(p.getParentPageId()) && formId.equals(p.getFormId())) {
                child = view;
            }
        }
        return child;
    }

    /** Host part: the data a child hands back to its parent's close callback. */
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Host part: closes the view: it is no longer found, its locks are released and the parent
     * plug-in named by the close callback gets {@code closedCallBack}.
     */
    public void close() {
        FormHost.VIEWS.remove(getPageId());
        DataMutex.release(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractBillPlugIn) {
            ((AbstractBillPlugIn) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // This stub returns the same view as getView, plug-ins included, unlike the platform,
        // which gives a view without its plug-ins.
        return getView(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : FormHost.VIEWS.get(pageId);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /**
     * Runs a form operation: beforeDoOperation (which may cancel it, giving null), then the bill's
     * operation on the model's bill, or the form's own row operation, then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Only save, submit and audit of the bill and the form's newentry and deleteentry
        // operations do anything in this stub. Any other key just fires the plug-in events and
        // returns an empty result, where the platform runs the operation set up for the form.
        FormOperate operate = "save".equals(operateKey) ? new Save() : "submit".equals(operateKey) ? new Submit()
                : "audit".equals(operateKey) ? new Audit() : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugIns.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        MainEntityType type = model == null ? null : model.getDataEntityType();
        Map<String, String> formOperation = type == null ? null : type.getFormOperations().get(operateKey);
        if (type != null && type.getOperations().containsKey(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, type.getName(),
                    new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        } else if (formOperation != null && "newentry".equals(formOperation.get("type"))) {
            model.createNewEntryRow(formOperation.get("entry"));
        } else if (formOperation != null && "deleteentry".equals(formOperation.get("type"))) {
            EntryGrid grid = getControl(formOperation.get("entry"));
            model.deleteEntryRows(grid.getEntryKey(), grid.getSelectRows());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugIns.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // This stub only records the other view's page id and sends nothing, where the platform
        // sends that view's pending actions to the client.
        sentFormActions.add(view.getPageId());
    }

    /** Host part: the page ids of the views whose actions were sent through this view. */
    public List<String> getSentFormActions() {
        return sentFormActions;
    }
}
