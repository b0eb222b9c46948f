/*
 * Checks, on save, the invoice plans held in the cache map against the bill entries of bills that
 * InvoicePlanBizTypeHelper.isProjectSalBizType accepts. validate first indexes each entry with a
 * positive id from those bills. It then walks the cache and deserializes each plan whose key
 * matches an indexed entry id. Each such plan faces two checks on its rows: the invoice rates,
 * rounded to two decimals, must sum to MAX_INVOICE_RATE_SUM, and each row's WBS must match the
 * bill entry's WBS. Failures become error messages on the owning bill rather than exceptions, and
 * the cache map is only read.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.expense.invoiceplan.constant.InvoicePlanDualPageConstant;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBizTypeHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;

public class BillInvoicePlanSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BillInvoicePlanSaveValidator.class);
    /**
     * Keys are turned into entry ids with Long.valueOf, so a key that is not a number throws
     * NumberFormatException out of validate.
     */
    private final Map<String, String> cacheMap;

    public BillInvoicePlanSaveValidator(Map<String,String> cacheMap)
    {
        this.cacheMap = cacheMap;
    }

    @Override
    public Set<String> preparePropertys()
    {
        // Requests the entry WBS read by validateWbsConsistency and the two biz type fields, so
        // the entities handed to validate carry them.
        Set<String> fields = super.preparePropertys();
        fields.add("billentry.wbs");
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

        // Both maps share the entry id as key: the first yields the entry for its WBS, the second
        // the bill entity that receives any error; the capacity is only a starting size.
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(dataEntities.length * 4);
        Map<Long, ExtendedDataEntity> entryIdToDataEntity = new HashMap<>(dataEntities.length * 4);
        for (ExtendedDataEntity data : dataEntities)
        {
            DynamicObject bill = data.getDataEntity();
            if ((bill != null) && (InvoicePlanBizTypeHelper.isProjectSalBizType(bill, entityName)))
            {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
                if (entries != null) {
                    for (DynamicObject entry : entries)
                    {
                        long entryId = entry.getLong("id");
                        // Entries with an id of zero or less are left out, so a plan cached under
                        // such an id finds no bill and is never checked.
                        if (entryId > 0L)
                        {
                            billEntryMap.put(entryId, entry);
                            entryIdToDataEntity.put(entryId, data);
                        }
                    }
                }
            }
        }
        // With no qualifying entry, the cache is not read and nothing is deserialized.
        if (entryIdToDataEntity.isEmpty()) {
            return;
        }
        // cache key: bill entry id, value: serialized invoice plan
        for (Map.Entry<String, String> cacheEntry : cacheMap.entrySet())
        {
            Long entryId = Long.valueOf(cacheEntry.getKey());
            String planStr = cacheEntry.getValue();
            if ((planStr == null) || (planStr.isEmpty())) {
                continue;
            }
            // Cached plans for entries outside this batch of bills are ignored.
            ExtendedDataEntity dataEntity = entryIdToDataEntity.get(entryId);
            if (dataEntity == null) {
                continue;
            }
            DynamicObject planRecord;
            try
            {
                planRecord = InvoicePlanViewHelper.deserializePlan(planStr, EntityMetadataCache.getDataEntityType("msbd_invoiceplan"));
            }
            catch (Exception ex)
            {
                logger.error("反序列化开票计划缓存失败, entryId={}", entryId, ex);
                // The error goes to the bill and the loop moves on, so one unreadable plan does
                // not stop the checks of the others.
                addErrorMessage(dataEntity, ResManager.loadKDString("开票计划数据解析失败。", "BillInvoicePlanSaveValidator_004", "mpscmm-msbd-expense", new Object[0]));
                continue;
            }
            if (planRecord == null) {
                continue;
            }
            DynamicObjectCollection planEntries = planRecord.getDynamicObjectCollection("invoiceplanentry");
            // A plan with no rows passes both checks.
            if ((planEntries != null) && (!planEntries.isEmpty()))
            {
                // The sequence only numbers the messages; matching uses the entry id.
                int entrySeq = planRecord.getInt("bizbillentryseq");

                // Both checks run independently, so one plan can add both messages to the same
                // bill.
                validateRateSum(dataEntity, planEntries, entrySeq);

                validateWbsConsistency(dataEntity, billEntryMap, planRecord, planEntries, entryId, entrySeq);
            }
        }
    }

    /**
     * Null rates count as zero and the sum is rounded half up to two decimals before compareTo,
     * which ignores scale; for example, 33.333, 33.333 and 33.334 add to 100.000 and round to
     * 100.00, while three rows of 33.33 give 99.99, the figure the message would show.
     */
    private void validateRateSum(ExtendedDataEntity dataEntity, DynamicObjectCollection planEntries, int entrySeq)
    {
        BigDecimal rateSum = BigDecimal.ZERO;
        for (DynamicObject row : planEntries)
        {
            BigDecimal rate = row.getBigDecimal("invoicerate");
            if (rate != null) {
                rateSum = rateSum.add(rate);
            }
        }
        rateSum = rateSum.setScale(2, RoundingMode.HALF_UP);
        if (rateSum.compareTo(InvoicePlanDualPageConstant.MAX_INVOICE_RATE_SUM) != 0)
        {
            addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行物料明细对应的开票计划开票比例之和为{1}%，必须等于100%。", "BillInvoicePlanSaveValidator_001", "mpscmm-msbd-expense", new Object[] { entrySeq, rateSum.toPlainString() }));

            logger.warn("开票比例校验失败, entrySeq={}, rateSum={}", entrySeq, rateSum);
        }
    }

    /**
     * validate passes only ids that entryIdToDataEntity holds, and both maps get the same keys, so
     * the lookup below finds the entry when called from there. A missing WBS counts as 0 on either
     * side, so a row and an entry that both lack one match. The loop stops at the first mismatch,
     * giving at most one message per plan with a 1-based row number.
     */
    private void validateWbsConsistency(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> billEntryMap, DynamicObject planRecord, DynamicObjectCollection planEntries, Long entryId, int entrySeq)
    {
        DynamicObject billEntry = billEntryMap.get(entryId);
        if (billEntry == null) {
            return;
        }
        DynamicObject billWbsObj = billEntry.getDynamicObject("wbs");
        Long billWbs = billWbsObj == null ? 0L : billWbsObj.getLong("id");
        for (int i = 0; i < planEntries.size(); i++)
        {
            DynamicObject row = planEntries.get(i);
            DynamicObject planWbsObj = row.getDynamicObject("wbs");
            Long planWbs = planWbsObj == null ? 0L : planWbsObj.getLong("id");
            if (!billWbs.equals(planWbs))
            {
                addErrorMessage(dataEntity, ResManager.loadKDString("第{0}行物料明细对应的开票计划第{1}行WBS号与物料明细行WBS号不一致。", "BillInvoicePlanSaveValidator_002", "mpscmm-msbd-expense", new Object[] { entrySeq, i + 1 }));

                logger.warn("WBS校验失败, entrySeq={}, planRow={}, planWbs={}, billWbs={}", entrySeq, i + 1, planWbs, billWbs);

                break;
            }
        }
    }
}
