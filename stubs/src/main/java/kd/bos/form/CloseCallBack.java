/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

/**
 * Names the plug-in and the action id to call back when a child form closes.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    /**
     * @param plugin   the plug-in whose {@code closedCallBack} is called
     * @param actionId the id handed back in the close event
     */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
