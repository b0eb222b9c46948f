/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.operate;

/**
 * An operation invoked from a form, known by its operation key.
 */
public class AbstractOperate {

    private String operateKey;

    public AbstractOperate() {
    }

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
