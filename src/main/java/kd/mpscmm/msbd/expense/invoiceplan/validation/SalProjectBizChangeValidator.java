/*
 * Stops a change of a sales contract or sales order while it still has an invoice plan that is not
 * in status C. Only contracts whose type number is "XMXS" and orders whose business type number is
 * "250" are checked. Their ids are collected, one query on msbd_invoiceplan finds the bills that
 * such plans point at, and an error is added to each matching bill.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售合同\销售订单变更时，校验是否存在未审核的开票计划
 */
public class SalProjectBizChangeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("type");
        preparePropertys.add("biztype");
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Any entity key other than the two compared below collects no ids, so the validator
        // returns at the empty check without querying.
        String entityKey = getEntityKey();

        List<Object> billIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data :  dataEntities) {
            DynamicObject sal = data.getDataEntity();
            if (sal == null) {
                continue;
            }
            if ("conm_salcontract".equals(entityKey)) {
                // 销售合同,校验销售类型
                DynamicObject type = sal.getDynamicObject("type");
                // A contract without a type, or with any other type number, is left out and can
                // never get the error.
                if (type != null && "XMXS".equals(type.getString("number"))) {
                    Object billId = sal.getPkValue();
                    billIdList.add(billId);
                }
            } else if ("sm_salorder".equals(entityKey)) {
                // 销售订单,校验业务类型
                DynamicObject bizType = sal.getDynamicObject("biztype");
                if (bizType != null && "250".equals(bizType.getString("number"))) {
                    Object billId = sal.getPkValue();
                    billIdList.add(billId);
                }
            }
        }
        // When no bill in the batch qualifies, the plan query is skipped entirely.
        if (billIdList.isEmpty()) {
            return;
        }

        // A single query covers the whole batch. It is filtered by the current entity key, so
        // plans of the other bill type are not matched.
        Set<Long> planBillIds = new HashSet<>();
        for (DynamicObject plan : QueryServiceHelper.query("msbd_invoiceplan", "bizbillid",
                new QFilter[]{new QFilter("bizbillid", "in", billIdList),
                new QFilter("bizbillentity", "=", entityKey),
                // 未审核的开票计划
                new QFilter("billstatus", "!=", "C")
        })) {
            // Many open plans on one bill collapse into a single id here, so the bill gets one
            // error message, not one per plan.
            planBillIds.add(plan.getLong("bizbillid"));
        }

        // Only the bills that such a plan points at get the error.
        for (ExtendedDataEntity data :  dataEntities) {
            // 存在未审核的开票计划，不允许变更
            if (data.getDataEntity() != null && planBillIds.contains(data.getDataEntity().getLong("id"))) {
                // The message is loaded once per failing bill, inside the loop.
                String msg = ResManager.loadKDString("存在未审核的开票计划，不允许变更。", "SM-W-402415", "mpscmm-msbd-expense");
                addErrorMessage(data, msg);
            }
        }
    }
}
