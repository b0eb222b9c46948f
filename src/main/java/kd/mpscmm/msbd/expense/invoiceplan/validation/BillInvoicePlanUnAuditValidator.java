/*
 * Blocks unaudit of bills that InvoicePlanBizTypeHelper.isProjectSalBizType accepts, when they are
 * in status "C" and have an msbd_invoiceplan record linked through bizbillid whose status is not
 * "C". validate collects the qualifying bills by id and runs one query for all of them. It then
 * adds one error to each bill the query returns.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBizTypeHelper;

public class BillInvoicePlanUnAuditValidator extends AbstractValidator
{
    private static final Log logger = LogFactory.getLog(BillInvoicePlanUnAuditValidator.class);

    @Override
    public Set<String> preparePropertys()
    {
        Set<String> fields = super.preparePropertys();
        fields.add("billstatus");
        fields.add("id");
        fields.add("biztype");
        fields.add("type.biztype");
        return fields;
    }

    public void validate()
    {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if ((dataEntities == null) || (dataEntities.length == 0)) {
            return;
        }
        String entityName = getEntityKey();

        Map<Long, ExtendedDataEntity> billIdToEntity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities)
        {
            DynamicObject bill = data.getDataEntity();
            // Bills in any other status, or outside project sales, pass without a query.
            if ((bill == null) || (!InvoicePlanBizTypeHelper.isProjectSalBizType(bill, entityName)) || (!"C".equals(bill.getString("billstatus")))) {
                continue;
            }
            long billId = bill.getLong("id");
            // Bills without a positive id cannot be matched to plans and are skipped.
            if (billId > 0L) {
                billIdToEntity.put(billId, data);
            }
        }
        if (billIdToEntity.isEmpty()) {
            return;
        }
        // A single in-filter over all collected ids keeps this to one query whatever the batch
        // size.
        QFilter[] filters = { new QFilter("bizbillid", "in", billIdToEntity.keySet()), new QFilter("billstatus", "!=", "C") };

        DynamicObjectCollection nonAuditedPlans = QueryServiceHelper.query("msbd_invoiceplan", "id,bizbillid", filters);
        if (nonAuditedPlans.isEmpty()) {
            return;
        }
        // The set collapses several non-"C" plans of one bill into a single message.
        Set<Long> affectedBillIds = new HashSet<>(nonAuditedPlans.size());
        for (DynamicObject plan : nonAuditedPlans) {
            affectedBillIds.add(plan.getLong("bizbillid"));
        }
        for (Long billId : affectedBillIds)
        {
            ExtendedDataEntity data = billIdToEntity.get(billId);
            if (data != null) {
                addErrorMessage(data, ResManager.loadKDString("存在非审核状态的开票计划行，不允许反审核。", "BillInvoicePlanUnAuditValidator_001", "mpscmm-msbd-expense", new Object[0]));
            }
        }
    }
}
