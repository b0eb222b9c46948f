/*
 * Acts only on unaudit with the expense switch on. It loads the status of each expense record tied
 * to the bills, across every mapped expense entity. It adds one error per bill that has any record
 * not in audited status, so several such records still give that bill a single error.
 */
package kd.mpscmm.msbd.expense.validation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

/**
 * 说明：业务单据反审核时的费用记录校验：存在非审核状态的费用记录不允许反审核
 */
public class ExpenseForBizBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"unaudit".equals(getOperateKey()) || !ExpenseBillHelper.getExpenseScmParam()) {
            return;
        }
        String entityName = getEntityKey();
        Map<Long, ExtendedDataEntity> billMap = new HashMap<>(8);
        for (ExtendedDataEntity data : getDataEntities()) {
            billMap.put(data.getDataEntity().getLong("id"), data);
        }
        Set<Long> errorIds = new LinkedHashSet<>();
        // Expense entities with no mapping for this business entity are not checked.
        for (String expsEntity : ExpenseBillHelper.getReCalMapping(entityName).keySet()) {
            for (DynamicObject record : ExpenseBillHelper.loadExpsRecords(expsEntity, entityName, billMap.keySet(),
                    Collections.<String>emptySet())) {
                if (!BillStatusEnum.AUDIT.getValue().equals(record.getString("billstatus"))) {
                    errorIds.add(record.getLong("bizbillid"));
                }
            }
        }
        for (Long billId : errorIds) {
            addErrorMessage(billMap.get(billId), ResManager.loadKDString("存在非审核状态的费用记录，不允许反审核。",
                    "ExpenseForBizBillUnAuditValidator_0", "mpscmm-msbd-expense"));
        }
    }
}
