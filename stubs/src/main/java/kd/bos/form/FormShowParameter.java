/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * What to open with {@link IFormView#showForm(FormShowParameter)}: the form id, custom parameters,
 * the open style and the close callback. The page ids are set by the caller or by the host.
 */
public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The custom parameters, mutable. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** One custom parameter, or null. */
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The open style, never null; change it in place. */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
