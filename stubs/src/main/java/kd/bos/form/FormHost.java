/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part: opens forms the way the platform does and keeps the open views by page id.
 */
public final class FormHost {

    static final Map<String, FormView> VIEWS = new LinkedHashMap<>();

    private FormHost() {
    }

    /**
     * Host part: opens the form (a stored bill when a {@code BillShowParameter} names its primary
     * key, else a new one) and returns its view.
     */
    public static IFormView show(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        VIEWS.put(view.getPageId(), view);
        view.open();
        return view;
    }
}
