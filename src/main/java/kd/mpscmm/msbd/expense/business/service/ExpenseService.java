package kd.mpscmm.msbd.expense.business.service;

import java.util.Set;

/**
 * 说明：费用记录服务，随业务单据的操作重算、同步状态或删除费用记录
 */
public class ExpenseService {

    private ExpenseService() {
    }

    /**
     * 说明：业务单据提交后重算费用记录并同步状态
     * @param entityName 业务单据实体标识
     * @param billIds 业务单据ID
     * @param synStatusBillIds 需同步状态的单据ID（逗号分隔）
     * @param needReCal 需重算的单据ID（逗号分隔）
     */
    public static void submitForExpsBill(String entityName, Set<Long> billIds, String synStatusBillIds, String needReCal) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * 说明：删除业务单据的费用记录
     * @param billIds 业务单据ID
     */
    public static void deleteExpenseBill(Set<Long> billIds) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * 说明：同步费用记录状态
     * @param entityName 业务单据实体标识
     * @param billIds 业务单据ID
     * @param statusField 状态字段标识
     * @param opKey 操作标识（unsubmit、audit、unaudit）
     */
    public static void synExpsStatus(String entityName, Set<Long> billIds, String statusField, String opKey) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
