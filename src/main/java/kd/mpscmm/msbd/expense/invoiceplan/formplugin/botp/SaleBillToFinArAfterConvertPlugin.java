/*
 * Splits each receivable-bill entry produced by a push from a sales contract or sales order into
 * one entry per open invoice-plan line of its source entry, then rewrites the header totals and
 * rebuilds the payment plan to match. afterBuildQueryParemeter asks for the extra source fields
 * that afterConvert later reads from each entry's ConvertSource row. afterConvert computes the
 * field names, the target-to-source mapping, the grouped plan rows and the plan-row type once per
 * conversion, and shares them across every target bill. For each bill, the entries are split
 * first, then the header is recalculated, and the payment plan is rebuilt last, because the
 * rebuild reads the recalculated recamount and reclocalamt.
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBotpHelper;

/**
 * 销售单据 → 应收单 下推后按开票计划拆分分录行
 *
 * <p>源单可为 conm_salcontract 或 sm_salorder。本插件在目标单据 ar_finarbill 转换完成后，
 * 根据开票计划金额将分录拆分，每行含独立 recamount，并重算表头金额、重建 planentity。
 *
 * <p>分组逻辑：为每个源单分录收集开票计划，仅对未锁定且有剩余金额的计划拆行；
 * 若不存在已锁定但仍有剩余金额的计划，则视为尾批，最后一笔数量按可推数量收口。
 */
public class SaleBillToFinArAfterConvertPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(SaleBillToFinArAfterConvertPlugin.class);

    private static final String AR_FINARBILL = "ar_finarbill";
    private static final String AR_FINARBILL_ENTRY = "entry";
    private static final String INVOICEPLAN_ENTITY = "msbd_invoiceplan";
    private static final String BILL_STATUS_AUDITED = "C";
    /**
     * Each key serves two purposes: afterBuildQueryParemeter requests it as a source field, and
     * resolveSrcFieldNames uses it to look up the property name in the converted data.
     */
    private static final String SRC_ENTRY_ID = "billentry.id";
    private static final String SRC_ENTRY_AMOUNT = "billentry.amountandtax";
    private static final String SRC_ENTRY_QTY = "billentry.qty";
    private static final String SRC_ENTRY_BASE_QTY = "billentry.baseqty";
    private static final String SRC_ENTRY_ARJOIN_QTY = "billentry.arjoinqty";
    private static final String SRC_ENTRY_ARJOIN_BASE_QTY = "billentry.arjoinbaseqty";
    private static final String SRC_ENTRY_BASE_ARJOIN_QTY = "billentry.basearjoinqty";
    private static final String SRC_ENTRY_UNIT = "billentry.unit";
    private static final String SRC_ENTRY_BASEUNIT = "billentry.baseunit";

    private static final String MEASURE_UNIT_ENTITY = "bd_measureunits";
    private static final String UNIT_PRECISION = "precision";
    private static final String UNIT_PRECISIONACCOUNT = "precisionaccount";
    /**
     * Scale used for quantity and base quantity when the unit field is absent or its id is not
     * positive.
     */
    private static final int DEFAULT_QTY_PRECISION = 10;

    /**
     * Adds the source fields that the split needs. The already-joined base quantity has a
     * different key on each source type: the contract uses arjoinbaseqty and the order uses
     * basearjoinqty. For any other source type neither key is added, so the base quantity is later
     * derived by ratio.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField(SRC_ENTRY_ID);
        e.addSrcField(SRC_ENTRY_AMOUNT);
        e.addSrcField(SRC_ENTRY_QTY);
        e.addSrcField(SRC_ENTRY_BASE_QTY);
        e.addSrcField(SRC_ENTRY_ARJOIN_QTY);
        e.addSrcField("biztype");
        e.addSrcField(SRC_ENTRY_UNIT);
        e.addSrcField(SRC_ENTRY_BASEUNIT);
        // The source type name is compared case-insensitively. A source that matches neither name
        // still gets the common fields.
        String srcEntityName = getSrcMainType().getName();
        if ("conm_salcontract".equalsIgnoreCase(srcEntityName)) {
            e.addSrcField(SRC_ENTRY_ARJOIN_BASE_QTY);
        }
        if ("sm_salorder".equalsIgnoreCase(srcEntityName)) {
            e.addSrcField(SRC_ENTRY_BASE_ARJOIN_QTY);
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The rule's link policy supplies the source entry key, used to build the "<key>.id"
        // lookup, and the target entry key, used to find the entries to split.
        LinkEntityPolicy entityPolicy = getRule().getLinkEntityPolicy();
        String srcEntryKey = entityPolicy.getSourceEntryKey();
        String entryKey = entityPolicy.getTargetEntryKey();

        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // Property names are resolved once here because the converted source rows are read by
        // property name, not by the "billentry.x" keys.
        SrcFieldNames srcFields = resolveSrcFieldNames(fldProperties, srcEntryKey);

        // Collects entry-level entities across all target bills of this conversion, so the mapping
        // built from them covers every bill.
        ExtendedDataEntity[] entryDataEntities = entitySet.FindByEntityKey(entryKey);
        if (entryDataEntities == null || entryDataEntities.length == 0) {
            return;
        }

        // 收集源单分录ID，构建映射
        EntryMapping mapping = buildEntryMapping(entryDataEntities, srcFields.idFieldName);
        // Without a positive source entry id there are no plans to query, so every bill is left
        // exactly as the conversion produced it.
        if (mapping.entryIds.isEmpty()) {
            log.info("[SaleBillToFinAr] 未获取到有效源单分录ID，跳过处理");
            return;
        }

        // 为每个源单分录查询并分组开票计划（可推/已锁）
        Map<Long, EntryPlanGroup> entryIdToPlanGroups = queryAndGroupInvoicePlans(mapping.entryIds);

        // 加载 planentity 的行类型
        DynamicObjectType planEntryType = loadPlanEntryType();
        // Returning here happens before any bill is touched, so no entry is split when the bill
        // metadata lacks planentity.
        if (planEntryType == null) {
            return;
        }

        String targetEntityName = getTgtMainType().getName();
        // Each bill is processed with the same mapping and plan groups. A source entry that feeds
        // several bills is split in each of them from the same plan rows.
        for (ExtendedDataEntity targetEntity : entitySet.FindByEntityKey(targetEntityName)) {
            DynamicObject finArBill = targetEntity.getDataEntity();
            processFinArBill(finArBill, entryKey, mapping, srcFields, entryIdToPlanGroups, planEntryType);
        }
    }

    // ================================================================
    //  结构化参数类：用于拆分各步骤间传递数据
    // ================================================================

    /**
     * 源单分录字段名集合
     * arjoinBaseQtyFieldName 可为 null（表示需按比例计算）
     */
    static class SrcFieldNames {
        /**
         * Property names used to read values from the converted source row. The five names besides
         * the base-quantity and unit fields are always non-null.
         */
        final String idFieldName;
        final String amtFieldName;
        final String qtyFieldName;
        final String baseQtyFieldName;
        final String arjoinQtyFieldName;
        final String arjoinBaseQtyFieldName;// 可为 null
        /**
         * Null when the unit property was not converted. loadUnit then returns null, and precision
         * 10 with HALF_UP applies.
         */
        final String unitFieldName;
        final String baseUnitFieldName;

        SrcFieldNames(String idFieldName, String amtFieldName, String qtyFieldName,
                       String baseQtyFieldName, String arjoinQtyFieldName,
                       String arjoinBaseQtyFieldName, String unitFieldName,
                       String baseUnitFieldName) {
            this.idFieldName = idFieldName;
            this.amtFieldName = amtFieldName;
            this.qtyFieldName = qtyFieldName;
            this.baseQtyFieldName = baseQtyFieldName;
            this.arjoinQtyFieldName = arjoinQtyFieldName;
            this.arjoinBaseQtyFieldName = arjoinBaseQtyFieldName;
            this.unitFieldName = unitFieldName;
            this.baseUnitFieldName = baseUnitFieldName;
        }
    }

    /**
     * 分录映射结果
     */
    static class EntryMapping {
        /**
         * Distinct positive source entry ids in the order they were first met. This set is the
         * filter for the invoice-plan query.
         */
        final Set<Long> entryIds;
        /**
         * Only target entries that have at least one ConvertSource row appear, mapped to the first
         * of those rows.
         */
        final Map<DynamicObject, DynamicObject> tgtEntryToSrcRow;

        EntryMapping(Set<Long> entryIds, Map<DynamicObject, DynamicObject> tgtEntryToSrcRow) {
            this.entryIds = entryIds;
            this.tgtEntryToSrcRow = tgtEntryToSrcRow;
        }
    }

    /**
     * 分行结果
     */
    static class SplitResult {
        /**
         * Entries that survive the split, in output order. The bill's entry collection is cut down
         * to exactly these and renumbered in this order.
         */
        final List<DynamicObject> newEntries;
        /**
         * One element per entry created from a plan line. Entries kept without a source mapping
         * add nothing here, so this list can be shorter than newEntries.
         */
        final List<InvoicePlanRow> planAmounts;

        SplitResult(List<DynamicObject> newEntries, List<InvoicePlanRow> planAmounts) {
            this.newEntries = newEntries;
            this.planAmounts = planAmounts;
        }
    }

    /**
     * 开票计划行金额 + 日期
     */
    static class InvoicePlanRow {
        /**
         * The plan line's remaining amount (invoice minus joined), already scaled to the bill
         * currency precision. dueDate is the plan's invoice date and may be null.
         */
        final BigDecimal amount;
        final Date dueDate;

        InvoicePlanRow(BigDecimal amount, Date dueDate) {
            this.amount = amount;
            this.dueDate = dueDate;
        }
    }

    /**
     * 开票计划按分录分组结果
     * pushableRows: 未锁且有剩余可推金额的开票计划行，分录按此列表拆分
     * isLastBatch:  true 表示不存在已锁定但仍有剩余金额的计划行
     */
    static class EntryPlanGroup {
        /**
         * Ordered by invoice-plan entry id ascending, which comes from the query's sort. That
         * order fixes the order of split entries and payment-plan rows.
         */
        final List<DynamicObject> pushableRows;
        final boolean isLastBatch;

        EntryPlanGroup(List<DynamicObject> pushableRows, boolean isLastBatch) {
            this.pushableRows = pushableRows;
            this.isLastBatch = isLastBatch;
        }
    }

    // ================================================================
    //  核心处理方法（每个方法做一件事）
    // ================================================================

    /**
     * 根据源单类型解析字段名
     */
    private SrcFieldNames resolveSrcFieldNames(Map<String, DynamicProperty> fldProperties, String srcEntryKey) {
        // The contract key is tried first and then the order key. If neither property exists the
        // name stays null and splitSingleEntry derives the joined base quantity by ratio.
        String arjoinBaseQtyFieldName = null;
        DynamicProperty arjoinBaseQtyProp = fldProperties.get(SRC_ENTRY_ARJOIN_BASE_QTY);
        if (arjoinBaseQtyProp != null) {
            arjoinBaseQtyFieldName = arjoinBaseQtyProp.getName();
        } else {
            DynamicProperty baseArjoinQtyProp = fldProperties.get(SRC_ENTRY_BASE_ARJOIN_QTY);
            if (baseArjoinQtyProp != null) {
                arjoinBaseQtyFieldName = baseArjoinQtyProp.getName();
            }
        }
        // The id, amount, quantity, base quantity and joined quantity properties are dereferenced
        // without a null check, so they must be present in fldProperties. Only the two unit names
        // are allowed to be missing.
        return new SrcFieldNames(
            fldProperties.get(srcEntryKey + ".id").getName(),
            fldProperties.get(SRC_ENTRY_AMOUNT).getName(),
            fldProperties.get(SRC_ENTRY_QTY).getName(),
            fldProperties.get(SRC_ENTRY_BASE_QTY).getName(),
            fldProperties.get(SRC_ENTRY_ARJOIN_QTY).getName(),
            arjoinBaseQtyFieldName,
            resolveFieldName(fldProperties, SRC_ENTRY_UNIT),
            resolveFieldName(fldProperties, SRC_ENTRY_BASEUNIT)
        );
    }

    /**
     * 安全获取字段名，属性不存在返回 null
     */
    private String resolveFieldName(Map<String, DynamicProperty> fldProperties, String key) {
        DynamicProperty prop = fldProperties.get(key);
        return prop != null ? prop.getName() : null;
    }

    /**
     * 收集源单分录ID集合 + 构建目标分录→源单分录行映射
     */
    private EntryMapping buildEntryMapping(ExtendedDataEntity[] entryDataEntities, String srcEntryIdFieldName) {
        // A LinkedHashSet is used because several target entries can come from the same source
        // entry, and the id must be queried only once.
        Set<Long> entryIds = new LinkedHashSet<>();
        Map<DynamicObject, DynamicObject> tgtEntryToSrcRow = new LinkedHashMap<>();

        for (ExtendedDataEntity extEntity : entryDataEntities) {
            DynamicObject tgtEntry = extEntity.getDataEntity();
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) extEntity.getValue("ConvertSource");
            if (srcRows == null || srcRows.isEmpty()) {
                continue;
            }
            DynamicObject srcRow = srcRows.get(0);
            tgtEntryToSrcRow.put(tgtEntry, srcRow);
            long entryId = srcRow.getLong(srcEntryIdFieldName);
            // An entry whose source id is not positive stays in the mapping. splitEntriesByPlan
            // then keeps that entry as it was.
            if (entryId > 0) {
                entryIds.add(entryId);
            }
        }

        log.info("[SaleBillToFinAr] 收集源单分录ID完成, entryIds={}, 映射行数={}", entryIds, tgtEntryToSrcRow.size());
        return new EntryMapping(entryIds, tgtEntryToSrcRow);
    }

    /**
     * 处理单张应收单：拆分分录 + 重建付款计划
     */
    private void processFinArBill(DynamicObject finArBill, String entryKey, EntryMapping mapping,
                                   SrcFieldNames srcFields, Map<Long, EntryPlanGroup> entryIdToPlanGroups,
                                   DynamicObjectType planEntryType) {
        DynamicObjectCollection entryCollection = finArBill.getDynamicObjectCollection(entryKey);
        if (entryCollection == null || entryCollection.isEmpty()) {
            return;
        }

        // 遍历目标分录，按开票计划拆分
        SplitResult result = splitEntriesByPlan(entryCollection, mapping.tgtEntryToSrcRow,
                srcFields, entryIdToPlanGroups, finArBill);

        // The whole conversion fails when no entry of this bill produced a plan line, even if some
        // unmapped entries were kept.
        if (result.planAmounts.isEmpty() && !entryCollection.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                "未获取到有效的开票计划，请检查源单数据。",
                "SaleBillToFinArAfterConvertPlugin_0", "mpscmm-msbd-expense"));
        }

        // 替换分录集合
        entryCollection.removeIf(entry -> !result.newEntries.contains(entry));
        // Clones are physically appended at the end of the collection. Seq follows the newEntries
        // order instead, so all splits of one source entry get consecutive numbers.
        for (int i = 0; i < result.newEntries.size(); i++) {
            result.newEntries.get(i).set("seq", i + 1);
        }
        InvoicePlanBotpHelper.fillDefaultLineType(finArBill, result.newEntries);

        // 重算表头金额
        recalcHeadAmount(finArBill, finArBill.getBigDecimal("exchangerate"));

        // 重建 planentity
        if (!result.planAmounts.isEmpty()) {
            buildPlanEntity(finArBill, result.planAmounts, planEntryType);
        }
    }

    /**
     * 遍历目标分录，逐分录按开票计划拆分
     * 无可推开票计划则丢弃该目标行（不生成分录，付款计划也不生成）
     */
    private SplitResult splitEntriesByPlan(DynamicObjectCollection entryCollection,
                                            Map<DynamicObject, DynamicObject> tgtEntryToSrcRow,
                                            SrcFieldNames srcFields,
                                            Map<Long, EntryPlanGroup> entryIdToPlanGroups,
                                            DynamicObject finArBill) {
        List<DynamicObject> newEntries = new ArrayList<>();
        List<InvoicePlanRow> allPlanAmounts = new ArrayList<>();
        // The size is captured before the loop because cloneAndAppend adds clones to this same
        // collection. Looping only over the original rows prevents the clones from being split
        // again.
        int originalSize = entryCollection.size();

        for (int idx = 0; idx < originalSize; idx++) {
            DynamicObject entry = entryCollection.get(idx);
            DynamicObject srcRow = tgtEntryToSrcRow.get(entry);
            if (srcRow == null) {
                // 无源映射，保留原行
                newEntries.add(entry);
                continue;
            }

            Long srcEntryId = srcRow.getLong(srcFields.idFieldName);
            // getLong yields 0 for an empty id, so a non-positive value means the source row
            // carries no usable entry id.
            if (srcEntryId <= 0) {
                // 无源ID，保留原行
                newEntries.add(entry);
                continue;
            }

            EntryPlanGroup group = entryIdToPlanGroups.get(srcEntryId);
            // The group is null when the source entry has no audited plan. pushableRows is empty
            // when every plan line is locked or fully joined.
            if (group == null || group.pushableRows.isEmpty()) {
                // 无可推开票计划，丢弃该目标行（不生成分录，付款计划也不生成）
                log.info("[SaleBillToFinAr] 分录无有效开票计划，跳过, srcEntryId={}", srcEntryId);
                continue;
            }

            splitSingleEntry(entry, srcRow, group.pushableRows, group.isLastBatch,
                    entryCollection, srcFields, finArBill, newEntries, allPlanAmounts);
        }

        return new SplitResult(newEntries, allPlanAmounts);
    }

    /**
     * 拆分单个源单分录
     * 尾批最后一笔按可推数量收口，保证数量不漂移
     */
    private void splitSingleEntry(DynamicObject entry, DynamicObject srcRow,
                                   List<DynamicObject> planRows, boolean isLastBatch,
                                   DynamicObjectCollection entryCollection,
                                   SrcFieldNames srcFields, DynamicObject finArBill,
                                   List<DynamicObject> newEntries,
                                   List<InvoicePlanRow> allPlanAmounts) {

        // 源单原始值
        BigDecimal srcEntryAmount = nullToZero(srcRow.getBigDecimal(srcFields.amtFieldName));
        // Quantities are read in source units. The joined quantity is what earlier pushes have
        // already consumed.
        BigDecimal srcEntryQty = nullToZero(srcRow.getBigDecimal(srcFields.qtyFieldName));
        BigDecimal srcEntryBaseQty = nullToZero(srcRow.getBigDecimal(srcFields.baseQtyFieldName));
        BigDecimal srcEntryArjoinQty = nullToZero(srcRow.getBigDecimal(srcFields.arjoinQtyFieldName));

        // 精度和取整方式
        int amtPrecision = getAmtPrecision(finArBill);
        // A unit loads only when its field was converted and holds a positive id. Otherwise
        // precision 10 with HALF_UP rounding is used.
        DynamicObject unit = loadUnit(srcRow, srcFields.unitFieldName);
        DynamicObject baseUnit = loadUnit(srcRow, srcFields.baseUnitFieldName);
        int qtyPrecision = getUnitPrecision(unit);
        int baseQtyPrecision = getUnitPrecision(baseUnit);
        RoundingMode qtyRounding = getUnitRounding(unit);
        RoundingMode baseQtyRounding = getUnitRounding(baseUnit);

        // arjoinbaseqty：有字段用字段值，没有按比例计算
        BigDecimal srcEntryArjoinBaseQty;
        // Example for the ratio case: joined qty 4, qty 10, base qty 20 gives a joined base qty of
        // 8 at the base-unit precision.
        if (srcFields.arjoinBaseQtyFieldName != null) {
            srcEntryArjoinBaseQty = nullToZero(srcRow.getBigDecimal(srcFields.arjoinBaseQtyFieldName));
        } else {
            srcEntryArjoinBaseQty = calcArjoinBaseQtyByRatio(srcEntryArjoinQty, srcEntryQty,
                    srcEntryBaseQty, baseQtyPrecision, baseQtyRounding);
        }

        // 可推数量：总数量 - 已推数量（整个分录级别，尾批收口用）
        BigDecimal totalPushableQty = srcEntryQty.subtract(srcEntryArjoinQty);
        // Pushable quantities cover the whole source entry, not just the plan lines in this batch.
        // They are used only by the last-batch closing step.
        BigDecimal totalPushableBaseQty = srcEntryBaseQty.subtract(srcEntryArjoinBaseQty);

        // 本批次所有可推开票计划的总额度（仅用于日志）
        BigDecimal totalPushRecAmount = calcTotalPushRecAmount(planRows, amtPrecision);

        log.info("[SaleBillToFinAr] 开始拆行, srcAmt={}, srcQty={}, srcArjoinQty={}, srcArjoinBaseQty={}, "
                + "planCount={}, totalPushRecAmount={}, totalPushableQty={}, totalPushableBaseQty={}, isLastBatch={}",
            srcEntryAmount, srcEntryQty, srcEntryArjoinQty, srcEntryArjoinBaseQty,
            planRows.size(), totalPushRecAmount, totalPushableQty, totalPushableBaseQty, isLastBatch);

        // 平铺所有可推开票计划行
        BigDecimal accQty = BigDecimal.ZERO;       // 累积已分配数量
        // The running totals include every plan line processed so far, including lines later
        // skipped, so the closing line subtracts their quantities too.
        BigDecimal accBaseQty = BigDecimal.ZERO;    // 累积已分配基本数量
        int lastPlanIdx = planRows.size() - 1;

        for (int i = 0; i < planRows.size(); i++) {
            DynamicObject planRow = planRows.get(i);
            // The keys are the aliases given in queryAndGroupInvoicePlans' select list, not the
            // entity's own field names.
            BigDecimal invoiceAmount = nullToZero(planRow.getBigDecimal("invoiceAmount"));
            BigDecimal arjoinAmount = nullToZero(planRow.getBigDecimal("arjoinAmount"));
            // Example: invoice amount 500.00, joined 200.00, precision 2 gives 300.00. A remainder
            // below half a unit, such as 0.004, rounds to 0.00, and the line is then skipped
            // below.
            BigDecimal thisRecAmount = invoiceAmount.subtract(arjoinAmount)
                    .setScale(amtPrecision, RoundingMode.HALF_UP);

            BigDecimal thisQty;
            BigDecimal thisBaseQty;
            // The closing rule applies only when no locked line still has money left, this is the
            // last pushable line, and some quantity remains. Example: qty 10, amount 900, three
            // lines of 300 give 3.33, 3.33, then 10 − 6.66 = 3.34.
            if (isLastBatch && i == lastPlanIdx && totalPushableQty.compareTo(BigDecimal.ZERO) > 0) {
                // 尾批最后一笔：数量/基本数量用减算收口，不用比例计算，防止漂移
                thisQty = totalPushableQty.subtract(accQty).setScale(qtyPrecision, qtyRounding);
                thisBaseQty = totalPushableBaseQty.subtract(accBaseQty).setScale(baseQtyPrecision, baseQtyRounding);
                // A negative result can appear when the ratio lines before it already rounded past
                // the pushable total, for example with UP rounding. The value is clamped to zero,
                // and the line is then skipped.
                if (thisQty.compareTo(BigDecimal.ZERO) < 0) {
                    thisQty = BigDecimal.ZERO;
                }
                if (thisBaseQty.compareTo(BigDecimal.ZERO) < 0) {
                    thisBaseQty = BigDecimal.ZERO;
                }
            } else {
                // 非最后一笔：按金额占比计算数量和基本数量
                thisQty = calcQty(thisRecAmount, srcEntryAmount, srcEntryQty, qtyPrecision, qtyRounding);
                thisBaseQty = calcBaseQty(thisQty, srcEntryQty, srcEntryBaseQty, baseQtyPrecision, baseQtyRounding);
            }

            accQty = accQty.add(thisQty);
            accBaseQty = accBaseQty.add(thisBaseQty);

            // 金额或数量不为正的行不生成分录
            if (thisRecAmount.compareTo(BigDecimal.ZERO) <= 0 || thisQty.compareTo(BigDecimal.ZERO) <= 0) {
                log.info("[SaleBillToFinAr] 跳过零行, planIdx={}, recAmount={}, qty={}",
                    i, thisRecAmount, thisQty);
                continue;
            }

            DynamicObject newEntry = (i == 0) ? entry : cloneAndAppend(entry, entryCollection);
            // Only these four fields are rewritten; every other value on a clone stays as copied
            // from the original entry. e_amount is set to the same value as e_recamount.
            newEntry.set("e_recamount", thisRecAmount);
            newEntry.set("e_amount", thisRecAmount);
            newEntry.set("e_quantity", thisQty);
            newEntry.set("e_baseunitqty", thisBaseQty);

            log.info("[SaleBillToFinAr] 拆行结果, planIdx={}, recAmount={}, qty={}, baseQty={}, dueDate={}",
                i, thisRecAmount, thisQty, thisBaseQty, planRow.getDate("invoiceDate"));
            newEntries.add(newEntry);
            // 分录和付款计划严格映射：每个有效分录行都对应一行付款计划
            allPlanAmounts.add(new InvoicePlanRow(thisRecAmount, planRow.getDate("invoiceDate")));
        }
    }

    /**
     * 计算本批次所有可推开票计划的总额度
     * 即每个计划大于0的 (invoiceAmount - arjoinAmount) 之和
     */
    private BigDecimal calcTotalPushRecAmount(List<DynamicObject> planRows, int amtPrecision) {
        // Each remainder is scaled before adding, exactly as thisRecAmount is, so the logged total
        // equals the sum of the per-line amounts.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject pr : planRows) {
            BigDecimal invAmt = nullToZero(pr.getBigDecimal("invoiceAmount"));
            BigDecimal arjAmt = nullToZero(pr.getBigDecimal("arjoinAmount"));
            BigDecimal remaining = invAmt.subtract(arjAmt);
            if (remaining.compareTo(BigDecimal.ZERO) > 0) {
                total = total.add(remaining.setScale(amtPrecision, RoundingMode.HALF_UP));
            }
        }
        return total;
    }

    /**
     * 根据金额占比计算数量
     */
    private BigDecimal calcQty(BigDecimal recAmount, BigDecimal srcEntryAmount,
                                BigDecimal srcEntryQty, int qtyPrecision, RoundingMode rounding) {
        // A zero source amount gives zero quantity, which makes the line skipped unless the
        // last-batch closing applies to it.
        if (srcEntryAmount.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        // The ratio is held to 10 decimals before multiplying. Example: 300/900 = 0.3333333333,
        // times 10 = 3.333333333, which rounds to 3.33 at precision 2 with HALF_UP.
        return recAmount.divide(srcEntryAmount, 10, RoundingMode.HALF_UP)
            .multiply(srcEntryQty)
            .setScale(qtyPrecision, rounding);
    }

    /**
     * 按数量比例推算已关联基本数量
     * arjoinBaseQty = arjoinQty × srcEntryBaseQty / srcEntryQty
     */
    private BigDecimal calcArjoinBaseQtyByRatio(BigDecimal arjoinQty, BigDecimal srcEntryQty,
                                                BigDecimal srcEntryBaseQty, int qtyPrecision, RoundingMode rounding) {
        if (srcEntryQty.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        // Multiplying before dividing keeps the full product, so only one rounding step happens,
        // at the base-unit precision.
        return arjoinQty.multiply(srcEntryBaseQty).divide(srcEntryQty, qtyPrecision, rounding);
    }

    /**
     * 根据比例计算基本数量（baseQty = qty × srcEntryBaseQty / srcEntryQty）
     */
    private BigDecimal calcBaseQty(BigDecimal qty, BigDecimal srcEntryQty,
                                   BigDecimal srcEntryBaseQty, int qtyPrecision, RoundingMode rounding) {
        if (srcEntryQty.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        // Example: qty 3.33, source qty 10, base qty 20 gives 6.66 at the base-unit precision. A
        // zero source quantity yields zero.
        return qty.multiply(srcEntryBaseQty).divide(srcEntryQty, qtyPrecision, rounding);
    }

    /**
     * 加载计量单位（精度和取舍方式字段），字段名为空或ID无效时返回 null
     */
    private DynamicObject loadUnit(DynamicObject srcRow, String unitFieldName) {
        if (unitFieldName == null) return null;
        long unitId = srcRow.getLong(unitFieldName);
        if (unitId <= 0) return null;
        // Only the precision and rounding-mode fields are requested, and they are read through the
        // cache by id.
        return BusinessDataServiceHelper.loadSingleFromCache(unitId, MEASURE_UNIT_ENTITY,
                UNIT_PRECISION + "," + UNIT_PRECISIONACCOUNT);
    }

    /**
     * 从单位取精度（数量/基本数量精度）
     */
    private int getUnitPrecision(DynamicObject unit) {
        // Used for both quantity and base quantity, each from its own unit.
        return unit != null ? unit.getInt(UNIT_PRECISION) : DEFAULT_QTY_PRECISION;
    }

    /**
     * 从单位取取舍方式
     * precisionaccount: 2=舍去(DOWN), 3=进位(UP), 其他=四舍五入(HALF_UP)
     */
    private RoundingMode getUnitRounding(DynamicObject unit) {
        // A missing unit gets HALF_UP, matching the default precision fallback.
        if (unit == null) return RoundingMode.HALF_UP;
        int accountMode = unit.getInt(UNIT_PRECISIONACCOUNT);
        switch (accountMode) {
            case 2: return RoundingMode.DOWN;
            case 3: return RoundingMode.UP;
            default: return RoundingMode.HALF_UP;
        }
    }

    /**
     * 克隆一行分录并加入集合
     */
    private DynamicObject cloneAndAppend(DynamicObject entry, DynamicObjectCollection entryCollection) {
        DynamicObject cloned = (DynamicObject) OrmUtils.clone(entry, true, true);
        // The clone goes to the end of the collection. processFinArBill later sets its position
        // through seq.
        entryCollection.add(cloned);
        return cloned;
    }

    /**
     * null→ZERO 工具
     */
    private static BigDecimal nullToZero(BigDecimal val) {
        return val != null ? val : BigDecimal.ZERO;
    }

    /**
     * 查询已审核的开票计划并按源单分录分组
     * 未锁定且有剩余金额的计划行为可推行；
     * 存在已锁定但仍有剩余金额的计划行时，该分录不是尾批（isLastBatch=false）
     */
    private Map<Long, EntryPlanGroup> queryAndGroupInvoicePlans(Set<Long> entryIds) {
        Map<Long, EntryPlanGroup> result = new HashMap<>(entryIds.size());
        // Fields are renamed to camel-case aliases, which both splitSingleEntry and
        // calcTotalPushRecAmount read.
        String selectFields = "bizbillentryid,"
            + "invoiceplanentry.id as entryId,"
            + "invoiceplanentry.invoiceamount as invoiceAmount,"
            + "invoiceplanentry.arjoinamount as arjoinAmount,"
            + "invoiceplanentry.invoicedate as invoiceDate,"
            + "invoiceplanentry.islocked as islocked";

        // Only audited plans count. A source entry whose plans are all unaudited gets no group and
        // is dropped from the bill.
        QFilter[] filters = new QFilter[] {
            new QFilter("bizbillentryid", "in", new ArrayList<>(entryIds)),
            new QFilter("billstatus", "=", BILL_STATUS_AUDITED)
        };

        DynamicObjectCollection rows = QueryServiceHelper.query(INVOICEPLAN_ENTITY,
            selectFields, filters, "bizbillentryid asc, invoiceplanentry.id asc");
        if (rows == null || rows.isEmpty()) {
            return result;
        }

        // ── 第一轮：按分录ID分组 ──
        Map<Long, List<DynamicObject>> allRowsByEntryId = new LinkedHashMap<>(entryIds.size());
        for (DynamicObject row : rows) {
            long planEntryId = row.getLong("entryId");
            // Rows without a plan entry id carry no amount line and are ignored.
            if (planEntryId <= 0) continue;
            long bizEntryId = row.getLong("bizbillentryid");
            allRowsByEntryId.computeIfAbsent(bizEntryId, k -> new ArrayList<>()).add(row);
        }

        // ── 第二轮：逐分录筛选可推行 + 判断是否有已锁定但仍有剩余额度的计划 ──
        for (Map.Entry<Long, List<DynamicObject>> entry : allRowsByEntryId.entrySet()) {
            Long bizEntryId = entry.getKey();
            List<DynamicObject> allRows = entry.getValue();

            List<DynamicObject> pushableRows = new ArrayList<>();
            boolean hasLockedRemaining = false;

            for (DynamicObject row : allRows) {
                BigDecimal invoiceAmount = nullToZero(row.getBigDecimal("invoiceAmount"));
                BigDecimal arJoinAmount = nullToZero(row.getBigDecimal("arjoinAmount"));
                BigDecimal remaining = invoiceAmount.subtract(arJoinAmount);
                boolean isLocked = row.getBoolean("islocked");
                boolean hasRemaining = remaining.compareTo(BigDecimal.ZERO) > 0;

                // An unlocked line with money left is pushable. A locked line with money left
                // blocks last-batch closing. A line with nothing left is ignored, whether locked
                // or not.
                if (!isLocked && hasRemaining) {
                    pushableRows.add(row);
                } else if (hasRemaining) {
                    hasLockedRemaining = true;
                }
            }

            // isLastBatch = true 表示没有已锁定但仍有剩余额度的计划
            boolean isLastBatch = !hasLockedRemaining;
            // An entry whose lines are all fully joined still gets a group, with empty
            // pushableRows, so it is dropped rather than kept.
            result.put(bizEntryId, new EntryPlanGroup(pushableRows, isLastBatch));
        }

        log.info("[SaleBillToFinAr] 查询并分组开票计划完成，entryIds={}, 命中分录数={}", entryIds, result.size());
        return result;
    }

    /**
     * 获取开票金额精度（默认2位）
     */
    private int getAmtPrecision(DynamicObject finArBill) {
        DynamicObject currency = finArBill.getDynamicObject("currency");
        // Falls back to 2 decimals when the bill has no currency.
        return currency != null ? currency.getInt("amtprecision") : 2;
    }

    /**
     * 重算表头含税金额（在拆分分录后的最终状态）
     * recamount        = sum(e_recamount)
     * unsettleamount   = recamount（等于含税金额）
     * reclocalamt      = recamount × exchangerate
     * unsettlelocalamt = reclocalamt（等于本位币含税金额）
     */
    private void recalcHeadAmount(DynamicObject finArBill, BigDecimal exchangeRate) {
        // A null or zero rate is treated as 1, so the local amounts then equal the transaction
        // amounts.
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        int basePrecision = 2;
        DynamicObject baseCurrency = finArBill.getDynamicObject("basecurrency");
        if (baseCurrency != null) {
            basePrecision = baseCurrency.getInt("amtprecision");
        }

        BigDecimal totalRecAmount = BigDecimal.ZERO;
        // Sums the fixed "entry" collection after the removal step. Entries kept without a source
        // mapping contribute their converted e_recamount.
        DynamicObjectCollection entries = finArBill.getDynamicObjectCollection(AR_FINARBILL_ENTRY);
        for (DynamicObject entry : entries) {
            BigDecimal recAmt = entry.getBigDecimal("e_recamount");
            if (recAmt != null) {
                totalRecAmount = totalRecAmount.add(recAmt);
            }
        }

        // Only the local total is rounded, to the base currency precision. Example: 1000.00 × 6.5
        // gives 6500.00.
        BigDecimal totalRecAmtLoc = totalRecAmount.multiply(exchangeRate)
                .setScale(basePrecision, RoundingMode.HALF_UP);

        log.info("[SaleBillToFinAr] 重算表头金额, totalRecAmount={}, totalRecAmtLoc={}",
                totalRecAmount, totalRecAmtLoc);

        finArBill.set("recamount", totalRecAmount);
        finArBill.set("reclocalamt", totalRecAmtLoc);
        // The unsettled amounts start equal to the new totals, since nothing of this bill is
        // settled yet.
        finArBill.set("unsettleamount", totalRecAmount);
        finArBill.set("unsettlelocalamt", totalRecAmtLoc);
    }

    /**
     * 重建 planentity（付款计划）
     * <p>每个金额对应一行 planentity，带独立到期日；最后一行按表头金额倒推</p>
     * <ul>
     *   <li>seq = 1, 2, 3...</li>
     *   <li>planpricetax    = 该行金额（最后一行 = 表头 recamount - 已分配）</li>
     *   <li>planpricetaxloc = 本位币金额（最后一行 = 表头 reclocalamt - 已分配）</li>
     *   <li>unplanlockamt   = planpricetax</li>
     *   <li>unplansettleamt = planpricetax</li>
     *   <li>unplansettlelocamt = planpricetaxloc</li>
     *   <li>planduedate     = 开票计划的 invoicedate</li>
     *   <li>plansettletype  = 表头 settlementtype</li>
     * </ul>
     *
     * @param finArBill   应收单
     * @param planAmounts 开票计划明细（金额 + 日期）
     * @param planEntryType planentity 行类型（在调用方统一加载，避免重复查询）
     */
    private void buildPlanEntity(DynamicObject finArBill, List<InvoicePlanRow> planAmounts,
                                 DynamicObjectType planEntryType) {
        // Uses the same rate and precision fallbacks as recalcHeadAmount, so the local amounts of
        // the rows round in the same way as the header.
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }

        int basePrecision = 2;
        DynamicObject baseCurrency = finArBill.getDynamicObject("basecurrency");
        if (baseCurrency != null) {
            basePrecision = baseCurrency.getInt("amtprecision");
        }

        DynamicObject settlementType = finArBill.getDynamicObject("settlementtype");
        BigDecimal headRecAmount = finArBill.getBigDecimal("recamount");
        if (headRecAmount == null) {
            headRecAmount = BigDecimal.ZERO;
        }

        DynamicObjectCollection planEntities = finArBill.getDynamicObjectCollection("planentity");
        // Payment-plan rows created by the conversion are discarded, so the plan contains only the
        // rows built here.
        planEntities.clear();

        BigDecimal accAmt = BigDecimal.ZERO;
        BigDecimal accAmtLoc = BigDecimal.ZERO;
        Date maxDueDate = null;

        // 最后一行用倒推，确保累积等于表头总额
        for (int i = 0; i < planAmounts.size(); i++) {
            InvoicePlanRow planRow = planAmounts.get(i);
            BigDecimal planAmt;
            // The last row absorbs the difference between the header and the rows before it. Any
            // header amount from entries kept without a plan line therefore lands on this row.
            if (i == planAmounts.size() - 1) {
                planAmt = headRecAmount.subtract(accAmt);
            } else {
                planAmt = planRow.amount;
            }

            BigDecimal planAmtLoc;
            if (i == planAmounts.size() - 1) {
                // Example at rate 6.5 with amounts 33.33, 33.33, 33.34: 216.65 + 216.65 = 433.30,
                // and the last row gets 650.00 − 433.30 = 216.70, not 216.71, so the local rows
                // sum exactly to the header.
                planAmtLoc = finArBill.getBigDecimal("reclocalamt").subtract(accAmtLoc);
            } else {
                planAmtLoc = planAmt.multiply(exchangeRate)
                    .setScale(basePrecision, RoundingMode.HALF_UP);
            }

            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);
            planEntry.set("planpricetax", planAmt);
            planEntry.set("planpricetaxloc", planAmtLoc);
            planEntry.set("unplanlockamt", planAmt);
            planEntry.set("unplansettleamt", planAmt);
            planEntry.set("unplansettlelocamt", planAmtLoc);
            planEntry.set("planduedate", planRow.dueDate);
            planEntry.set("plansettletype", settlementType);
            planEntry.getDataEntityState().setPushChanged(true);

            planEntities.add(planEntry);
            accAmt = accAmt.add(planAmt);
            accAmtLoc = accAmtLoc.add(planAmtLoc);

            // The latest non-null due date among the rows becomes the header due date. If every
            // date is null, the header due date keeps its converted value.
            if (planRow.dueDate != null) {
                if (maxDueDate == null || planRow.dueDate.after(maxDueDate)) {
                    maxDueDate = planRow.dueDate;
                }
            }
        }

        if (maxDueDate != null) {
            finArBill.set("duedate", maxDueDate);
        }

        log.info("[SaleBillToFinAr] 重建 planentity 完成，计划行数={}, headRecAmount={}",
            planAmounts.size(), headRecAmount);
    }

    /**
     * 加载 planentity 的行类型（DynamicObjectType）
     * 用于 buildPlanEntity 中创建付款计划行
     */
    private DynamicObjectType loadPlanEntryType() {
        // The metadata is looked up by the fixed bill name, not by the rule's target type. A null
        // return stops afterConvert before any bill is processed.
        MainEntityType billType = EntityMetadataCache.getDataEntityType(AR_FINARBILL);
        if (billType != null) {
            EntryProp property = (EntryProp) billType.findProperty("planentity");
            if (property != null) {
                return property.getDynamicCollectionItemPropertyType();
            }
        }
        return null;
    }
}
