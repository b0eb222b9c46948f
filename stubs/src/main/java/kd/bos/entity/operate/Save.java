/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * The save operation of a bill form.
 */
public class Save extends FormOperate {

    public Save() {
        super("save");
    }
}
