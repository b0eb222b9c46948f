/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

/**
 * The view's channel to the client; obtained with {@code view.getService(IClientViewProxy.class)}.
 */
public interface IClientViewProxy {

    void removeAction(String actionName);

    void addAction(String actionName, Object param);
}
