/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.exception;

/**
 * 业务异常
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
