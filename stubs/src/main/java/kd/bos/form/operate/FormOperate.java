/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * A form operation with the option handed on to the operation service.
 */
public class FormOperate extends AbstractOperate {

    private OperateOption option;

    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    /** The option, created empty on first use. */
    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
