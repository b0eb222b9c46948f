/*
 * Checks invoice plans on submit in two passes. The first pass sums each plan's invoice rates
 * against MAX_INVOICE_RATE_SUM and groups the linked business entry ids by entity number and entry
 * key. queryBizEntryWbs then runs one query per group and maps each entry id to its WBS id. The
 * second pass compares every plan row's WBS with that value and reports each mismatched row, not
 * just the first.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.mpscmm.msbd.expense.invoiceplan.constant.InvoicePlanDualPageConstant;

public class InvoicePlanSubmitValidator extends AbstractValidator
{
    private static final Log logger = LogFactory.getLog(InvoicePlanSubmitValidator.class);

    @Override
    public Set<String> preparePropertys()
    {
        Set<String> propertys = super.preparePropertys();
        propertys.add("bizbillentryid");
        propertys.add("bizbillentry");
        propertys.add("bizbillentity");
        return propertys;
    }

    public void validate()
    {
        ExtendedDataEntity[] datas = getDataEntities();
        if (datas == null) {
            return;
        }
        // key: business entity number + "#" + entry key
        Map<String, Set<Long>> queryKeyToEntryIds = new HashMap<>();
        for (ExtendedDataEntity data : datas)
        {
            DynamicObject plan = data.getDataEntity();
            if (plan == null) {
                continue;
            }
            DynamicObject bizEntityObj = plan.getDynamicObject("bizbillentity");
            // Despite the variable name, this holds the entity's number, and queryBizEntryWbs
            // queries under that number.
            String bizEntityId = bizEntityObj != null ? bizEntityObj.getString("number") : null;
            String bizEntryKey = plan.getString("bizbillentry");
            Long bizEntryId = plan.getLong("bizbillentryid");
            // A plan lacking any of the three link values joins no group, so its WBS is never
            // checked, though its rate check below still runs.
            if ((bizEntityId != null) && (!bizEntityId.isEmpty()) && (bizEntryKey != null) && (!bizEntryKey.isEmpty()) && (bizEntryId > 0L)) {
                // For example, a plan linked to entity "ABC", entry key "billentry" and entry id
                // 101 adds 101 to the set under "ABC#billentry", so plans sharing an entity and
                // entry key share one query.
                queryKeyToEntryIds.computeIfAbsent(bizEntityId + "#" + bizEntryKey, k -> new HashSet<>()).add(bizEntryId);
            }
            DynamicObjectCollection entries = plan.getDynamicObjectCollection("invoiceplanentry");
            if ((entries != null) && (!entries.isEmpty()))
            {
                BigDecimal rateSum = BigDecimal.ZERO;
                for (DynamicObject row : entries)
                {
                    BigDecimal rate = row.getBigDecimal("invoicerate");
                    if (rate != null) {
                        rateSum = rateSum.add(rate);
                    }
                }
                // Null rates count as zero; rounding half up to two decimals lets 33.333 + 33.333
                // + 33.334 reach 100.00, and compareTo ignores scale.
                rateSum = rateSum.setScale(2, RoundingMode.HALF_UP);
                if (rateSum.compareTo(InvoicePlanDualPageConstant.MAX_INVOICE_RATE_SUM) != 0)
                {
                    addErrorMessage(data, ResManager.loadKDString("开票计划分录的开票比例之和（{0}%）必须等于100%，请检查并调整。", "InvoicePlanSubmitValidator_001", "mpscmm-msbd-expense", new Object[] { rateSum.toPlainString() }));

                    logger.warn("开票比例校验失败, bizEntryId={}, rateSum={}", bizEntryId, rateSum);
                }
            }
        }
        // No linkable plan means no query and no WBS check.
        if (queryKeyToEntryIds.isEmpty()) {
            return;
        }
        Map<Long, Long> bizEntryWbsMap = queryBizEntryWbs(queryKeyToEntryIds);
        for (ExtendedDataEntity data : datas)
        {
            DynamicObject plan = data.getDataEntity();
            if (plan == null) {
                continue;
            }
            Long bizEntryId = plan.getLong("bizbillentryid");
            if (bizEntryId <= 0L)
            {
                continue;
            }
            Long bizWbs = bizEntryWbsMap.get(bizEntryId);
            // Entries the query did not return are skipped rather than reported.
            if (bizWbs == null) {
                continue;
            }

            DynamicObjectCollection entries = plan.getDynamicObjectCollection("invoiceplanentry");
            if ((entries == null) || (entries.isEmpty())) {
                continue;
            }
            for (int i = 0; i < entries.size(); i++)
            {
                DynamicObject row = entries.get(i);
                DynamicObject planWbsObj = row.getDynamicObject("wbs");
                // A row without a WBS counts as 0.
                Long planWbs = planWbsObj == null ? 0L : planWbsObj.getLong("id");
                if (!bizWbs.equals(planWbs))
                {
                    addErrorMessage(data, ResManager.loadKDString("开票计划第{0}行WBS号与物料明细行WBS号不一致，请检查并修正。", "InvoicePlanSubmitValidator_002", "mpscmm-msbd-expense", new Object[] { i + 1 }));

                    logger.warn("WBS校验失败, bizEntryId={}, row={}, planWbs={}, bizWbs={}", bizEntryId, i + 1, planWbs, bizWbs);
                }
            }
        }
    }

    /**
     * Splits each key at its first "#" only, so an entry key containing "#" stays whole. Ids from
     * different groups land in one map, and a later put overwrites an earlier one for the same id.
     */
    private Map<Long, Long> queryBizEntryWbs(Map<String, Set<Long>> queryKeyToEntryIds)
    {
        Map<Long, Long> result = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : queryKeyToEntryIds.entrySet())
        {
            String[] parts = entry.getKey().split("#", 2);
            if (parts.length < 2) {
                continue;
            }
            String entityId = parts[0];
            String entryKey = parts[1];

            Set<Long> entryIds = entry.getValue();
            try
            {
                // The entry's id and WBS are aliased to plain "id" and "wbs" so the rows can be
                // read without the entry prefix.
                DynamicObjectCollection rows = QueryServiceHelper.query(entityId, entryKey + ".id as id," + entryKey + "." + "wbs" + " as wbs", new QFilter[] { new QFilter(entryKey + ".id", "in", entryIds) });
                if (rows == null) {
                    continue;
                }
                for (DynamicObject row : rows) {
                    result.put(row.getLong("id"), row.getLong("wbs"));
                }
            }
            catch (Exception e)
            {
                logger.error("查询业务单据分录wbs失败, entityId=" + entityId + ", entryKey=" + entryKey, e);
                // Logs the entity and entry key, then rethrows, so the whole validation fails
                // instead of silently skipping the WBS check.
                throw e;
            }
        }
        return result;
    }
}
