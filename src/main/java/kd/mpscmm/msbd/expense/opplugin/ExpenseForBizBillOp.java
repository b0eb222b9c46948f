/*
 * Keeps expense data in step with a business bill's operations, and does nothing when the expense
 * parameter is off. On submit it loads the extra fields that the helper lists for the bill's
 * entity, and it registers a submit validator and an unaudit validator. After each operation the
 * ids of the bills are passed to ExpenseService. Delete, unsubmit, audit and unaudit are always
 * handled inside the transaction end. Submit is handled there only when recalculation is not
 * asynchronous; otherwise it is handled in afterExecuteOperationTransaction once the operation has
 * at least one successful id. A failure inside the transaction becomes a generic business
 * exception.
 */
package kd.mpscmm.msbd.expense.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.expense.validation.ExpenseForBizBillSubmitValidator;
import kd.mpscmm.msbd.expense.validation.ExpenseForBizBillUnAuditValidator;

/**
 * 业务单据的费用操作插件
 */

public class ExpenseForBizBillOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ExpenseForBizBillOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 操作标识
        String operateKey = operateMeta.get("key").toString();

        // 费用参数
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        // Extra fields are loaded only for submit with the expense parameter on, because only the
        // submit path sends bill data to the expense service.
        if (expsScmParam && ("submit".equals(operateKey))) {
            // 源单实体标识
            String srcEntity = billEntityType.getName();
            // 提交时加载的字段
            List<String> propLst = ExpenseBillHelper.getSelPropsLst(srcEntity);

            // The field list comes from the helper for the current entity name; a null or empty
            // list adds nothing.
            if (propLst != null && propLst.size() > 0) {
                for (String prop : propLst) {
                    e.getFieldKeys().add(prop);
                }
            }
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 提交、反审核校验
        e.addValidator(new ExpenseForBizBillSubmitValidator());
        e.addValidator(new ExpenseForBizBillUnAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // 费用参数
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        // With the expense parameter off, no expense call is made for any operation.
        if (!expsScmParam) {
            return;
        }
        // 执行操作的标识
        String operationKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 当前实体的标识
        String bizBillEntity = billEntityType.getName();
        // 存放单据ID
        Set<Long> bizBillIds = new HashSet<>(2);

        for (int i = 0; i < dataEntities.length; i++) {
            // Ids are taken from the "id" field of every entity passed to the event, and the set
            // drops repeats.
            Long bizBillId = dataEntities[i].getLong("id");
            bizBillIds.add(bizBillId);
        }
        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }
        try {
            // 费用重算异步
            boolean reCalAsyn = ExpenseBillHelper.getReCalAsyn();
            // A synchronous submit recalculates inside the transaction; with asynchronous
            // recalculation the same call is made after the transaction instead.
            if ("submit".equals(operationKey) && !reCalAsyn) {
                // Both option variables are passed through as raw strings, possibly null; this
                // class does not parse them.
                String synStatusIdStr = getOption().getVariableValue("synStatusBillIds");
                String needReCalIdStr = getOption().getVariableValue("needReCal");
                // 提交单据后，刷新费用的脏数据
                ExpenseService.submitForExpsBill(bizBillEntity, bizBillIds,synStatusIdStr,needReCalIdStr);
            }
            // 单据删除的时候
            if ("delete".equals(operationKey)) {
                ExpenseService.deleteExpenseBill(bizBillIds);
            }
            if ("unsubmit".equals(operationKey)) {
                // 撤销提交
                ExpenseService.synExpsStatus(bizBillEntity,bizBillIds,"billstatus", "unsubmit");
            }
            if ("audit".equals(operationKey)) {
                // 审核
                ExpenseService.synExpsStatus(bizBillEntity,bizBillIds,"billstatus", "audit");
            }
            if ("unaudit".equals(operationKey)) {
                // 反审核
                ExpenseService.synExpsStatus(bizBillEntity,bizBillIds,"billstatus", "unaudit");
            }
        } catch (Exception ex) {
            // The original exception only reaches the log; the caller sees the fixed "费用处理异常"
            // message.
            log.error("Exps_RecalForSubmit:", ex);
            String expsCheckMsg = ResManager.loadKDString("费用处理异常。", "ExpenseForBizBillOp_0", "mpscmm-msbd-expense");
            throw new KDBizException(expsCheckMsg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 费用参数
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        if (!expsScmParam) {
            return;
        }
        // 费用重算异步
        boolean reCalAsyn = ExpenseBillHelper.getReCalAsyn();
        // This after-transaction path runs only in asynchronous recalculation mode, which is the
        // case the transaction end skips for submit.
        if (!reCalAsyn) {
            return;
        }
        // 执行操作的标识
        String operationKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 当前实体的标识
        String bizBillEntity = billEntityType.getName();
        // 存放单据ID
        Set<Long> bizBillIds = new HashSet<>(2);

        for (int i = 0; i < dataEntities.length; i++) {
            Long bizBillId = dataEntities[i].getLong("id");
            bizBillIds.add(bizBillId);
        }
        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }
        // The success list only decides whether the call happens; the ids passed on are still
        // those of every entity in the arguments.
        List<Object> successIds = operationResult.getSuccessPkIds();
        if (CommonUtils.isNull(successIds)) {
            return;
        }

        // Submit is the only operation handled after the transaction; the other operation keys are
        // fully handled in endOperationTransaction.
        if ("submit".equals(operationKey)) {
            String synStatusIdStr = getOption().getVariableValue("synStatusBillIds");
            String needReCalIdStr = getOption().getVariableValue("needReCal");
            // 提交单据后，刷新费用的脏数据
            ExpenseService.submitForExpsBill(bizBillEntity, bizBillIds,synStatusIdStr,needReCalIdStr);
        }
    }
}
