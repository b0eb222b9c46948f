/*
 * Stops an operation on invoice plans whose linked business bill has change status "B". validate
 * groups plans by the number of their bizbillentity. It then runs one query per entity for bills
 * among the grouped ids in that status. Each plan whose bill appears in the result gets an error.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class InvoicePlanUnAuditChangeStatusValidator extends AbstractValidator
{
    private static final Log logger = LogFactory.getLog(InvoicePlanUnAuditChangeStatusValidator.class);
    /**
     * Matched against the changestatus field of the business bill, not of the plan.
     */
    private static final String CHANGESTATUS_CHANGING = "B";

    @Override
    public Set<String> preparePropertys()
    {
        Set<String> fields = super.preparePropertys();
        fields.add("bizbillid");
        fields.add("bizbillentity");
        return fields;
    }

    public void validate()
    {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if ((dataEntities == null) || (dataEntities.length == 0)) {
            return;
        }
        Map<String, Set<Long>> entityToBillIds = new HashMap<>(4);
        Map<String, List<ExtendedDataEntity>> entityToPlanEntities = new HashMap<>(4);
        for (ExtendedDataEntity data : dataEntities)
        {
            DynamicObject plan = data.getDataEntity();
            if (plan == null) {
                continue;
            }
            long bizBillId = plan.getLong("bizbillid");
            // Plans without a positive linked bill id have nothing to look up and pass.
            if (bizBillId <= 0L)
            {
                continue;
            }
            DynamicObject bizBillEntityObj = plan.getDynamicObject("bizbillentity");
            String bizBillEntity = bizBillEntityObj != null ? bizBillEntityObj.getString("number") : null;
            // Without an entity number there is no entity to query, so the plan passes.
            if ((bizBillEntity == null) || (bizBillEntity.isEmpty())) {
                continue;
            }
            entityToBillIds.computeIfAbsent(bizBillEntity, k -> new HashSet<>()).add(bizBillId);

            // Both maps get the same key in the same step, so the lookup by entity key further
            // down always finds a list.
            entityToPlanEntities.computeIfAbsent(bizBillEntity, k -> new ArrayList<>()).add(data);
        }
        for (Map.Entry<String, Set<Long>> entry : entityToBillIds.entrySet())
        {
            String entityKey = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // The in-filter limits the query to this batch's bills of the one entity, giving one
            // query per entity rather than per plan.
            QFilter[] filters = { new QFilter("id", "in", billIds), new QFilter("changestatus", "=", CHANGESTATUS_CHANGING) };

            DynamicObjectCollection changingBills = QueryServiceHelper.query(entityKey, "id", filters);
            if ((changingBills == null) || (changingBills.isEmpty())) {
                continue;
            }
            Set<Long> changingBillIds = new HashSet<>(changingBills.size());
            for (DynamicObject bill : changingBills) {
                changingBillIds.add(bill.getLong("id"));
            }
            for (ExtendedDataEntity data : entityToPlanEntities.get(entityKey))
            {
                DynamicObject plan = data.getDataEntity();
                long bizBillId = plan.getLong("bizbillid");
                // Several plans linked to the same changing bill each receive their own message.
                if (changingBillIds.contains(bizBillId))
                {
                    addErrorMessage(data, ResManager.loadKDString("单据变更中，不允许操作开票计划。", "InvoicePlanUnAuditChangeStatusValidator_001", "mpscmm-msbd-expense", new Object[0]));
                }
            }
        }
    }
}
