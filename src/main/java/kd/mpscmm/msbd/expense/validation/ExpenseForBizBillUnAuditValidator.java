package kd.mpscmm.msbd.expense.validation;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 说明：业务单据反审核时的费用记录校验
 */
public class ExpenseForBizBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 待实现
    }
}
