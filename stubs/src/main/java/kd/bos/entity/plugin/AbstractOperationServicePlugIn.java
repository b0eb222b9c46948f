/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Base of operation plug-ins. The host sets the entity type, the operation's metadata (key "key"
 * = operation key), the result and the option before the first event. Every event does nothing here.
 */
public class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperationResult operationResult;
    private OperateOption option;

    public AbstractOperationServicePlugIn() {
    }

    /** The option of the running operation, created empty when none was given. */
    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    /** Host part. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Host part. */
    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    /** Host part. */
    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }

    /** Host part. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
