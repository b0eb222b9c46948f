package kd.mpscmm.msbd.expense.business.helper;

import java.util.List;

/**
 * 说明：费用单据辅助类，提供费用参数和提交时需加载的业务字段
 */
public class ExpenseBillHelper {

    private ExpenseBillHelper() {
    }

    /**
     * 说明：费用参数是否启用
     * @return true 启用
     */
    public static boolean getExpenseScmParam() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * 说明：费用重算是否异步
     * @return true 异步
     */
    public static boolean getReCalAsyn() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * 说明：业务单据提交时需加载的字段
     * @param entityName 业务单据实体标识
     * @return 字段标识列表，可为 null
     */
    public static List<String> getSelPropsLst(String entityName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
