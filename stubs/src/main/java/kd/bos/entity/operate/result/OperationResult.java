/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of an operation: success, the primary keys that went through, the error messages
 * per bill and custom data that plug-ins hand back to the form.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, List<String>> billErrors = new LinkedHashMap<>();
    private Map<String, String> customData;

    public boolean isSuccess() {
        return success;
    }

    /** The message set, else the error messages joined by line breaks ("" when there are none). */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        return String.join("\n", getAllErrorMessages());
    }

    /** Host part: the message of an operation that failed as a whole. */
    public void setMessage(String message) {
        this.message = message;
    }

    /** The primary keys of the bills that went through (mutable). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Custom data; null until set. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    /** Host part: records an error for a bill (by primary key or index) and fails the result. */
    public void addErrorMessage(Object billKey, String errorMessage) {
        List<String> messages = billErrors.get(billKey);
        if (messages == null) {
            messages = new ArrayList<>();
            billErrors.put(billKey, messages);
        }
        messages.add(errorMessage);
        success = false;
    }

    /** Host part: the error messages per bill, in the order they were recorded. */
    public Map<Object, List<String>> getBillErrorMessages() {
        return billErrors;
    }

    /** Host part: every error message, in order. */
    public List<String> getAllErrorMessages() {
        List<String> all = new ArrayList<>();
        for (List<String> messages : billErrors.values()) {
            all.addAll(messages);
        }
        return all;
    }
}
