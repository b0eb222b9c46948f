/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * An open form: its controls, model, page cache and show parameter, and what it shows.
 */
public interface IFormView {

    /** The control with that key, or null for an unknown key. */
    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables entry columns on one row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    /** Refreshes a control; for an entry grid it binds the grid's data again. */
    void updateView(String key);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    /** Opens a child form. */
    void showForm(FormShowParameter parameter);

    IPageCache getPageCache();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** Any open view by page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    /** Any open view by page id, or null. */
    IFormView getView(String pageId);

    String getPageId();

    /** Runs a form operation and returns its result. */
    OperationResult invokeOperation(String operateKey);

    /** Sends the pending actions of another view to the client. */
    void sendFormAction(IFormView view);
}
