/*
 * Maintains the invoice plan records linked to sales orders and sales contracts as those bills go
 * through their operations. On save and submit, the plans arrive serialized in an operate-option
 * variable as a map from bill entry id to plan JSON. The existing plans of the bills are deleted,
 * and new plans are built from that map and saved. Submit then also rewrites the plan status.
 * Delete removes the plans, while audit, unaudit and unsubmit run the same operation on the plan
 * entity. Change-order entities are skipped, and only bills whose business type is project sales
 * are handled.
 */
package kd.mpscmm.msbd.expense.invoiceplan.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.expense.invoiceplan.constant.InvoicePlanDualPageConstant;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBizTypeHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;
import kd.mpscmm.msbd.expense.invoiceplan.validation.BillInvoicePlanSaveValidator;
import kd.mpscmm.msbd.expense.invoiceplan.validation.BillInvoicePlanUnAuditValidator;
import kd.mpscmm.msbd.expense.invoiceplan.validation.BillPriceModelValidator;

/**
 * 开票计划操作插件，监听单据操作维护单据所关联的开票计划。
 *
 * <p>
 * 开票计划数据通过操作选项变量（OptionVar）中的缓存传入后端进行维护
 * </p>
 *
 */
public class InvoicePlanHandleOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(InvoicePlanHandleOp.class);

    /*============================操作类型============================*/

    // 保存
    private static final String OPERATION_TYPE_SAVE = "save";
    // 提交
    private static final String OPERATION_TYPE_SUBMIT = "submit";
    // 撤销
    private static final String OPERATION_TYPE_UN_SUBMIT = "unsubmit";
    // 删除
    private static final String OPERATION_TYPE_DELETE = "delete";
    // 审核
    private static final String OPERATION_TYPE_AUDIT = "audit";
    // 反审核
    private static final String OPERATION_TYPE_UN_AUDIT = "unaudit";
    // 业务关闭
    private static final String OPERATION_TYPE_BIZ_CLOSE = "bizclose";
    // 业务反关闭
    private static final String OPERATION_TYPE_BIZ_UN_CLOSE = "bizunclose";


    /*============================实体标识============================*/

    // 销售订单
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    // 销售合同
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    // 销售订单（变更）
    private static final String ENTITY_XS_SAL_ORDER = "sm_xssalorder";
    // 销售合同（变更）
    private static final String ENTITY_XS_SAL_CONTRACT = "conm_xsalcontract";

    /**
     * Loads id and the business-type field with the bills, so that isProjectSalBizType can read
     * that field in endOperationTransaction. The field key depends on the bill's entity name.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add(getBizTypeField());
    }

    /**
     * Change-order entities get neither the save validator nor the unaudit validator. The
     * sales-order check also matches the sales-order change entity, so that entity gets only the
     * price-model validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 变更单不进入本插件的校验逻辑
        if (!isChangeOrderEntity()) {
            // 保存校验
            registerSaveValidator(e);

            // 反审核校验
            e.addValidator(new BillInvoicePlanUnAuditValidator());
        }

        // 销售订单价格模式校验
        if (isSalOrderEntity()) {
            e.addValidator(new BillPriceModelValidator());
        }
    }

    /**
     * 注册保存校验器，仅当缓存中有开票计划数据时注册
     */
    private void registerSaveValidator(AddValidatorsEventArgs e) {
        // Reads the same option variable that executeSave reads later. The save validator is added
        // whenever that variable parses to a non-empty map, whatever the operation key is.
        String cacheData = getOption().getVariables()
                .get(InvoicePlanDualPageConstant.OPTION_CACHE_KEY);
        if (StringUtils.isEmpty(cacheData)) {
            return;
        }
        Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);
        if (!cacheMap.isEmpty()) {
            e.addValidator(new BillInvoicePlanSaveValidator(cacheMap));
        }
    }


    /**
     * Dispatches on the operation key once the operation's transaction ends. It acts only on the
     * filtered project-sales bills.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();

        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 变更单不进入本插件的开票计划维护逻辑
        if (isChangeOrderEntity()) {
            return;
        }

        // 只处理业务分类为"项目销售"的数据
        List<DynamicObject> filteredBills = new ArrayList<>();
        // Depends on the business-type field added in onPreparePropertys. Bills of any other
        // business type keep their plans untouched by every branch below.
        for (DynamicObject billInfo : dataEntities) {
            if (isProjectSalBizType(billInfo)) {
                filteredBills.add(billInfo);
            }
        }
        // The array is reassigned so that every branch below sees only the filtered bills.
        dataEntities = filteredBills.toArray(new DynamicObject[0]);
        if (dataEntities.length == 0) {
            return;
        }

        log.debug("开票计划操作端插件触发, operationKey={}, 数据量={}", operationKey, dataEntities.length);

        // Any other key, including bizclose and bizunclose, reaches default and leaves the plans
        // as they are.
        switch (operationKey) {
            case OPERATION_TYPE_SAVE:
                // 保存：先删后增，同步保存开票计划
                executeSave(getOption(), dataEntities, BillStatusEnum.SAVE.getValue());
                break;
            case OPERATION_TYPE_DELETE:
                // 删除时，删除单据关联的所有开票计划
                deletePlanRecords(dataEntities);
                break;
            case OPERATION_TYPE_SUBMIT:
                // 提交时：同步保存开票计划，再批量更新开票计划状态
                executeSave(getOption(), dataEntities, BillStatusEnum.SUBMIT.getValue());
                // executeSave already stamps SUBMIT on the plans it rebuilds. This call also
                // covers the case where executeSave returned early for lack of cache data: the
                // existing plans were then kept, and they still get their status set here.
                updatePlanRecordsBillStatus(dataEntities, operationKey);
                break;
            // These three keys are run as the same operation on the plan entity, so the plans
            // follow that entity's own operation handling rather than a direct field write.
            case OPERATION_TYPE_AUDIT:
            case OPERATION_TYPE_UN_AUDIT:
            case OPERATION_TYPE_UN_SUBMIT:
                executeOperateOnPlans(dataEntities, operationKey);
                break;
            default:
                break;
        }
    }

    /**
     * 保存开票计划
     *
     * @param option          操作选项
     * @param dataEntities    单据数据数组
     * @param targetBillStatus 目标单据状态
     */
    private void executeSave(OperateOption option, DynamicObject[] dataEntities, String targetBillStatus) {
        String cacheData = option.getVariables()
                .get(InvoicePlanDualPageConstant.OPTION_CACHE_KEY);
        // With no cache variable the method returns before deleting anything, so the bills keep
        // the plans they already have.
        if (StringUtils.isEmpty(cacheData)) {
            log.info("[HandleOp.executeSave] 无缓存数据, targetBillStatus={}, billIds={}",
                    targetBillStatus, extractBizBillIds(dataEntities));
            return;
        }

        // 先删除本次操作单据已有的开票计划
        deletePlanRecords(dataEntities);

        // 解析缓存Map
        Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);
        // The delete above has already run by this point. An empty map, or a pending list left
        // empty because no cache key matched, therefore leaves the bills with no plans at all.
        if (cacheMap.isEmpty()) {
            log.info("[HandleOp.executeSave] 缓存Map为空, targetBillStatus={}", targetBillStatus);
            return;
        }
        // 构建待保存的开票计划列表
        List<DynamicObject> pendingSaveList = buildPendingSaveList(cacheMap, dataEntities, targetBillStatus);
        // 保存开票计划
        if (!pendingSaveList.isEmpty()) {
            log.info("待保存开票计划数量: {}条, 执行先删后增", pendingSaveList.size());
            savePlanRecords(pendingSaveList);
        }
    }

    /**
     * 获取监听的单据分录Key
     *
     * @return 单据分录Key
     */
    protected String getListenEntryKey() {
        // Name of the bill entry collection whose row ids are matched against the cache keys. A
        // subclass can override this to listen to a different entry collection.
        return InvoicePlanDualPageConstant.DEFAULT_LISTEN_ENTRY_KEY;
    }

    /**
     * 删除本次操作单据关联的全部开票计划
     *
     * @param dataEntities 单据数据数组（用于获取单据ID）
     */
    private void deletePlanRecords(DynamicObject[] dataEntities) {
        // Plans are found through bizbillid. Only their ids are loaded, because the delete needs
        // nothing more.
        Set<Long> bizBillIds = extractBizBillIds(dataEntities);
        if (bizBillIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(InvoicePlanDualPageConstant.BIZBILLID, "in", bizBillIds)
        };
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID, "id", filters);
        if (plans != null && plans.length > 0) {
            DeleteServiceHelper.delete(
                    EntityMetadataCache.getDataEntityType(InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID), plans);
            log.info("删除开票计划, 共{}条", plans.length);
        }
    }

    /**
     * 从缓存Map中构建待保存的开票计划列表
     *
     * @param cacheMap         分录ID → 开票计划JSON 的缓存映射
     * @param dataEntities     本次操作的单据数据数组
     * @param targetBillStatus 目标状态
     * @return 待保存的开票计划列表
     */
    private List<DynamicObject> buildPendingSaveList(Map<String, String> cacheMap,
                                                      DynamicObject[] dataEntities,
                                                      String targetBillStatus) {
        // 监听的单据分录Key
        String listenEntryKey = getListenEntryKey();
        // 建立 billId → billNo 映射 和 已有分录的 entryId → DynamicObject 映射
        int billCount = dataEntities.length;
        Map<Long, DynamicObject> billEntryMap = new HashMap<>(billCount * 4);
        Map<Long, String> billNoMap = new HashMap<>(billCount);
        for (DynamicObject mainBill : dataEntities) {
            // Called on the bill and on each entry row before their ids are read. The reads below
            // therefore see whatever key this call sets.
            InvoicePlanViewHelper.genPKValue(mainBill);
            Long billId = mainBill.getLong("id");
            String billNo = mainBill.getString("billno");
            billNoMap.put(billId, billNo);
            DynamicObjectCollection billEntries = mainBill.getDynamicObjectCollection(listenEntryKey);
            billEntries.forEach(InvoicePlanViewHelper::genPKValue);
            for (DynamicObject billEntry : billEntries) {
                long billEntryId = billEntry.getLong("id");
                // Only rows with a positive id go into the map, so a cache key can never match a
                // row whose id is 0.
                if (billEntryId > 0) {
                    billEntryMap.put(billEntryId, billEntry);
                }
            }
        }

        List<DynamicObject> pendingSaveList = new ArrayList<>(cacheMap.size());

        for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
            // The key is parsed outside the try block. A non-numeric key throws
            // NumberFormatException, which fails the operation without the error log below.
            Long entryId = Long.valueOf(entry.getKey());

            // 仅处理当前操作单据中实际存在的分录
            if (!billEntryMap.containsKey(entryId)) {
                // The cache can hold rows that belong to other bills or rows that are gone. Those
                // entries are dropped without error.
                log.debug("缓存中的分录ID {} 不在当前操作单据中，已跳过", entryId);
                continue;
            }

            String planStr = entry.getValue();
            if (StringUtils.isEmpty(planStr)) {
                log.debug("分录 {} 的开票计划缓存为空，已跳过", entryId);
                continue;
            }

            try {
                // 调试日志
                log.info("[HandleOp.buildPending] entryId={}, matched={}, planJson={}",
                        entryId, billEntryMap.containsKey(entryId),
                        truncStr(planStr));

                // 反序列化 JSON 为 DynamicObject
                DynamicObject planRecord = InvoicePlanViewHelper.deserializePlan(planStr,
                        EntityMetadataCache.getDataEntityType(InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID));
                if (planRecord == null) {
                    log.debug("反序列化结果为空，跳过 entryId={}", entryId);
                    continue;
                }

                // 补充源单信息
                long bizBillId = planRecord.getLong(InvoicePlanDualPageConstant.BIZBILLID);
                // The bill number is looked up through the bizbillid stored in the JSON, not
                // through the matched entry's bill. It is filled only when that id is one of the
                // bills in this operation. Example: bill SO-001 with entry seq 2 gives plan billno
                // "SO-001_2".
                int bizBillEntrySeq = planRecord.getInt(InvoicePlanDualPageConstant.BIZBILLENTRYSEQ);
                String bizBillNo = billNoMap.get(bizBillId);
                planRecord.set(InvoicePlanDualPageConstant.BIZBILLNO, bizBillNo);

                // 对应单据号 = 源单号 + _ + 源单分录序号
                String planBillNo = bizBillNo + "_" + bizBillEntrySeq;
                planRecord.set(InvoicePlanDualPageConstant.BILLNO, planBillNo);

                // 设置单据状态
                planRecord.set(InvoicePlanDualPageConstant.BILLSTATUS, targetBillStatus);

                // 获取开票计划分录信息
                DynamicObjectCollection planEntries = planRecord.getDynamicObjectCollection("invoiceplanentry");
                log.info("[HandleOp.buildPending] 反序列化成功, entryId={}, billNo={}, entryCount={}",
                        entryId, planBillNo, planEntries != null ? planEntries.size() : 0);
                if (planEntries == null || planEntries.isEmpty()) {
                    log.info("跳过无分录的空壳开票计划, entryId={}", entryId);
                    continue;
                }

                // 过滤开票比例为0的分录（倒序遍历删除）
                for (int i = planEntries.size() - 1; i >= 0; i--) {
                    // The loop runs backwards so that removing row i doesn't shift rows not yet
                    // visited. Example: rates [50, 0, 50] are checked at i=2, keep; i=1, remove;
                    // i=0, keep; two rows remain.
                    DynamicObject planEntryRow = planEntries.get(i);
                    BigDecimal invoiceRate = planEntryRow.getBigDecimal(InvoicePlanDualPageConstant.INVOICERATE);
                    // compareTo ignores scale, so 0.00 counts as zero, which BigDecimal.equals
                    // would not do. A null rate is dropped as well.
                    if (invoiceRate == null || BigDecimal.ZERO.compareTo(invoiceRate) == 0) {
                        planEntries.remove(i);
                    }
                }
                // A plan is skipped once all of its rows have been removed. The plans deleted
                // earlier for its bill then stay deleted.
                if (planEntries.isEmpty()) {
                    log.info("跳过开票比例全为0的开票计划, entryId={}", entryId);
                    continue;
                }

                // Every rebuilt plan gets a fresh createtime and the unclosed status. Any values
                // carried in the JSON for these two fields are overwritten.
                planRecord.set(InvoicePlanDualPageConstant.CREATETIME, new Date());
                planRecord.set(InvoicePlanDualPageConstant.CLOSESTATUS,
                        InvoicePlanDualPageConstant.CLOSESTATUS_UNCLOSE);
                pendingSaveList.add(planRecord);

            } catch (Exception ex) {
                log.error("反序列化开票计划缓存失败, entryId=" + entryId, ex);
                // Rethrown so that the operation fails and the deleted plans come back, instead of
                // the bill losing this plan.
                throw ex;
            }
        }

        return pendingSaveList;
    }

    /**
     * 保存开票计划记录到数据库。
     *
     * <p>反序列化得到的对象需先标记为新增状态，否则保存时会按更新处理；
     * 此处批量标记为新增状态后一次性保存。</p>
     *
     * @param pendingSaveList 待保存的开票计划列表
     */
    private void savePlanRecords(List<DynamicObject> pendingSaveList) {
        // All pending plans are written in one batch save. Any failure is logged with the batch
        // size and thrown again, which fails the bill operation.
        try {
            // 批量标记为新实体（清除 pkSnapshotSet）
            for (DynamicObject plan : pendingSaveList) {
                // Entry rows are marked too, because each row keeps its own entity state apart
                // from its header.
                markAsNew(plan);
                DynamicObjectCollection entries = plan.getDynamicObjectCollection("invoiceplanentry");
                for (DynamicObject entry : entries) {
                    markAsNew(entry);
                }
            }
            MainEntityType planEntityType = EntityMetadataCache.getDataEntityType(
                    InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID);
            Object[] result = SaveServiceHelper.save(planEntityType,
                    pendingSaveList.toArray(new DynamicObject[0]));
            log.info("开票计划保存成功, 共{}条", result.length);
        } catch (Exception e) {
            log.error("开票计划保存失败, 数量={}", pendingSaveList.size(), e);
            throw e;
        }
    }

    /**
     * 标记 DynamicObject 为新实体（新增），清除更新判定标记。
     *
     * @param entity 要标记的实体行
     */
    private static void markAsNew(DynamicObject entity) {
        // Marks the entity as changed and not loaded from the database, and clears the stored
        // primary-key snapshot. Per the Javadoc above, that snapshot is what would make the save
        // run as an update.
        entity.getDataEntityState().setBizChanged(true);
        entity.getDataEntityState().setFromDatabase(false);
        entity.getDataEntityState().setDirty(true);
        entity.getDataEntityState().setPkSnapshotSet(null);
    }

    /**
     * 根据操作编码更新开票计划的单据状态
     *
     * @param dataEntities 单据数据数组
     * @param operationKey 操作编码
     */
    private void updatePlanRecordsBillStatus(DynamicObject[] dataEntities, String operationKey) {
        // getBillStatus runs once for each plan inside the updater. The only caller passes submit,
        // so every plan gets SUBMIT.
        updatePlanRecords(dataEntities,
                plan -> plan.set(InvoicePlanDualPageConstant.BILLSTATUS, getBillStatus(operationKey)),
                ResManager.loadKDString("更新开票计划单据状态",
                        "InvoicePlanHandleOp_001", "mpscmm-msbd-expense", new Object[0]));
    }

    /**
     * 根据操作编码返回对应的单据状态
     *
     * @param operationKey 操作编码（提交/审核/撤销/反审核/其他）
     * @return 对应的单据状态值，未匹配时返回空字符串
     */
    private String getBillStatus(String operationKey) {
        // Unsubmit and unaudit both map back to SAVE. An unmatched key yields an empty string,
        // which the updater would write as the status.
        switch (operationKey) {
            case OPERATION_TYPE_UN_SUBMIT:
            case OPERATION_TYPE_UN_AUDIT:
                return BillStatusEnum.SAVE.getValue();
            case OPERATION_TYPE_SUBMIT:
                return BillStatusEnum.SUBMIT.getValue();
            case OPERATION_TYPE_AUDIT:
                return BillStatusEnum.AUDIT.getValue();
            default:
                return "";
        }
    }

    /**
     * 通用开票计划批量更新：加载开票计划 → 调用更新器 → 提交更新。
     *
     * @param dataEntities 单据数据数组
     * @param updater      对每条开票计划执行的更新逻辑
     * @param logMsg       日志描述（用于区分不同更新场景）
     */
    private void updatePlanRecords(DynamicObject[] dataEntities,
                                   Consumer<DynamicObject> updater,
                                   String logMsg) {
        // Loads only id, billstatus and bizbillid. The updater may change only fields that were
        // loaded, and update then writes the changed plans back in one call.
        Set<Long> bizBillIds = extractBizBillIds(dataEntities);
        if (bizBillIds.isEmpty()) {
            log.debug("{}: 主单据ID集合为空, 跳过更新", logMsg);
            return;
        }
        log.debug("查询开票计划, bizBillIds={}", bizBillIds);
        QFilter[] filters = new QFilter[]{
                new QFilter(InvoicePlanDualPageConstant.BIZBILLID, "in", bizBillIds)
        };
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID, "id,billstatus,bizbillid", filters);
        if (plans == null || plans.length <= 0) {
            return;
        }
        for (DynamicObject plan : plans) {
            updater.accept(plan);
        }
        SaveServiceHelper.update(plans);
        log.info("{}, 共{}条", logMsg, plans.length);
    }

    /**
     * 对已生成的开票计划执行操作（审核/反审核/撤销）。
     *
     * <p>仅当存在本次操作单据关联的开票计划时才执行操作，执行失败时抛出业务异常。</p>
     *
     * @param dataEntities 单据数据数组
     * @param operationKey 操作编码
     */
    private void executeOperateOnPlans(DynamicObject[] dataEntities, String operationKey) {
        // Plans are matched by bizbillid, the same way as in deletePlanRecords. A bill with no
        // plans is not an error, and the method just returns.
        Set<Long> bizBillIds = extractBizBillIds(dataEntities);
        if (bizBillIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(InvoicePlanDualPageConstant.BIZBILLID, "in", bizBillIds)
        };
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID, "id", filters);
        if (plans == null || plans.length == 0) {
            log.info("[HandleOp.executeOperate] 无关联开票计划, operation={}", operationKey);
            return;
        }
        Object[] planIds = Arrays.stream(plans)
                .map(DataEntityBase::getPkValue)
                .toArray();
        // A new, empty option is created, so the bill's option variables, including the plan
        // cache, are not passed to the plan operation.
        OperateOption option = OperateOption.create();
        log.info("[HandleOp.executeOperate] 调用开票计划操作, operation={}, planCount={}", operationKey, planIds.length);
        // Runs the same operation key on the plan entity for all matched plan ids in a single
        // call.
        OperationResult result = OperationServiceHelper.executeOperate(
                operationKey, InvoicePlanDualPageConstant.INVOICEPLAN_ENTITY_ID, planIds, option);
        // A failure throws KDBizException, which fails the bill's own operation. The detailed
        // result message goes only to the log, and the user sees the generic text.
        if (!result.isSuccess()) {
            log.error("[HandleOp.executeOperate] 开票计划{}操作失败: {}", operationKey, result.getMessage());
            String errorMsg = ResManager.loadKDString(
                    "开票计划操作失败。",
                    "InvoicePlanHandleOp_003",
                    "mpscmm-msbd-expense",
                    new Object[0]);
            throw new KDBizException(errorMsg);
        }
        log.info("[HandleOp.executeOperate] 开票计划{}操作成功, planCount={}", operationKey, planIds.length);
    }

    /**
     * 从单据数据数组中提取所有单据ID
     *
     * @param dataEntities 销售订单或合同数据数组
     * @return 单据ID集合
     */
    private static Set<Long> extractBizBillIds(DynamicObject[] dataEntities) {
        // The set drops duplicate bill ids. Every caller tests for emptiness before building its
        // query filter.
        Set<Long> bizBillIds = new HashSet<>(8);
        for (DynamicObject billInfo : dataEntities) {
            bizBillIds.add(billInfo.getLong("id"));
        }
        return bizBillIds;
    }

    /**
     * 将字符串截断至前500字符，避免大量日志输出
     */
    private static String truncStr(String str) {
        if (str == null) {
            return "null";
        }
        // Example: a 1200-character JSON is logged as its first 500 characters followed by
        // "...(truncated, len=1200)".
        return str.length() > 500 ? str.substring(0, 500) + "...(truncated, len=" + str.length() + ")" : str;
    }

    /**
     * 判定当前单据是否为变更单
     *
     * <p>变更单（销售订单变更/销售合同变更）不进行开票计划维护，因此需要前置跳过。</p>
     *
     * @return true: 是变更单, false: 非变更单
     */
    private boolean isChangeOrderEntity() {
        // Compares the name of the entity this plugin is running on. Both change entities return
        // true here.
        String entityName = this.billEntityType.getName();
        return ENTITY_XS_SAL_ORDER.equals(entityName)
                || ENTITY_XS_SAL_CONTRACT.equals(entityName);
    }

    /**
     * 判断当前单据是否为销售订单
     *
     * @return true：销售订单或销售订单变更
     */
    private boolean isSalOrderEntity() {
        // Also returns true for the sales-order change entity, so change orders still get the
        // price-model validator.
        String entityName = this.billEntityType.getName();
        return ENTITY_SAL_ORDER.equals(entityName)
                || ENTITY_XS_SAL_ORDER.equals(entityName);
    }

    /**
     * 判定单据是否为"项目销售"业务分类
     *
     * @param billInfo 销售订单或销售合同动态对象
     * @return true: 项目销售，false: 其他
     */
    private boolean isProjectSalBizType(DynamicObject billInfo) {
        // The helper gets the entity name because sales orders and sales contracts keep the
        // business type under different fields.
        return InvoicePlanBizTypeHelper.isProjectSalBizType(billInfo, this.billEntityType.getName());
    }

    /**
     * 根据实体类型获取业务分类字段key
     *
     * @return 业务分类字段 key
     */
    private String getBizTypeField() {
        // Gives the field key that onPreparePropertys loads, so that isProjectSalBizType can read
        // it later.
        return InvoicePlanBizTypeHelper.getBizTypeField(this.billEntityType.getName());
    }

}
