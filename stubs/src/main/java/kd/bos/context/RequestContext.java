/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.context;

/**
 * 请求上下文：当前用户。
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Host part: the user that the following calls run as.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
