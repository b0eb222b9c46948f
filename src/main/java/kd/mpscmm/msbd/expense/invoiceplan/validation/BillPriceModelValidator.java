/*
 * Rejects bills that InvoicePlanBizTypeHelper.isProjectSalBizType accepts when any of their
 * entries has the price model "child". Each such bill gets one error and a warning log with its
 * id.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBizTypeHelper;

public class BillPriceModelValidator extends AbstractValidator
{
    private static final Log logger = LogFactory.getLog(BillPriceModelValidator.class);
    /**
     * Compared with equals from the constant's side, so an entry whose price model is null never
     * matches.
     */
    private static final String PRICEMODEL_CHILD = "child";

    @Override
    public Set<String> preparePropertys()
    {
        Set<String> fields = super.preparePropertys();
        fields.add("billentry.pricemodel");
        fields.add("biztype");
        fields.add("type.biztype");
        return fields;
    }

    public void validate()
    {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty array simply runs the loop zero times.
        if (dataEntities == null) {
            return;
        }
        String entityName = getEntityKey();
        for (ExtendedDataEntity data : dataEntities)
        {
            DynamicObject bill = data.getDataEntity();
            if ((bill == null) || (!InvoicePlanBizTypeHelper.isProjectSalBizType(bill, entityName))) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // Bills with no entries pass.
            if ((entries == null) || (entries.isEmpty())) {
                continue;
            }
            boolean hasChildPrice = false;
            for (DynamicObject row : entries)
            {
                String priceModel = row.getString("pricemodel");
                if (PRICEMODEL_CHILD.equals(priceModel))
                {
                    hasChildPrice = true;

                    // One child-priced entry settles the bill, so the remaining entries are not
                    // read.
                    break;
                }
            }
            if (hasChildPrice)
            {
                addErrorMessage(data, ResManager.loadKDString("项目销售业务，只支持父项定价的套件销售业务。", "BillPriceModelValidator_001", "mpscmm-msbd-expense", new Object[0]));

                logger.warn("子项定价校验失败, billId={}", bill.getLong("id"));
            }
        }
    }
}
