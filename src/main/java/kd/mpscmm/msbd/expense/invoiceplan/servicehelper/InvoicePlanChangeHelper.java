/*
 * Fills the invoice plan page cache of a change bill from the plans already stored against its
 * upstream entries. initCacheFromSourceOrder maps each upstream entry id to a target entry id,
 * loads the stored msbd_invoiceplan records whose bizbillentryid is among the upstream ids, and
 * re-keys them by target entry id. It then passes them to InvoicePlanViewHelper to build and
 * refresh the cache. The plans go into the cache as loaded rather than cloned, so they keep their
 * own ids, ownership fields and amounts.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更单开票计划初始化。
 * <p>流程：建立"来源分录ID->目标分录ID"映射（按单据类型取entrysrcid或billentrysrcid），
 * 根据来源分录ID批量查询来源单已落库的开票计划，按目标分录ID写入缓存；无有效计划时返回false。
 */
public class InvoicePlanChangeHelper {

    private static final Log log = LogFactory.getLog(InvoicePlanChangeHelper.class);

    /**
     * 上游分录ID字段名，conm_xsalcontract 用 billentrysrcid，其它单据用 entrysrcid
     */
    private static final String ENTRY_SRC_ID = "entrysrcid";
    private static final String SRC_BILL_ENTRY_ID = "billentrysrcid";

    private InvoicePlanChangeHelper() {
    }

    /**
     * 根据上游源单的开票计划初始化缓存
     * <p>步骤：
     * <p>1.建立 "来源分录ID -> 目标分录ID" 映射（按单据类型取 entrysrcid 或 billentrysrcid）；
     * <p>2.根据来源分录ID批量查询来源单已落库的开票计划（bizbillentryid in srcEntryIds）；
     * <p>3.遍历来源计划，用映射找目标分录，按目标分录ID写入缓存；
     * <p>4.目标单无有效映射或源单无开票计划时返回 false。
     *
     * @param view     视图
     * @param model    目标单模型
     * @param entryKey 目标单分录的key
     * @return true-已初始化缓存；false-未初始化
     */
    public static boolean initCacheFromSourceOrder(IFormView view, IDataModel model, String entryKey) {
        // 构建 "来源分录ID -> 目标分录ID" 映射（按单据类型取对应来源分录ID字段）
        Map<Long, Long> srcToTgtMap = buildEntrySrcIdMapping(model, entryKey);
        // The method returns false without touching the cache; unlike the BOTP path, it does not
        // first check for an existing cache.
        if (srcToTgtMap.isEmpty()) {
            log.info("[initCacheFromSourceOrder] 无entrysrcid映射，回退到空缓存");
            return false;
        }
        // 根据来源分录ID批量查询来源单已落库的开票计划
        Map<Long, DynamicObject> srcEntryToPlan = queryPlansBySrcEntryIds(srcToTgtMap.keySet());
        if (srcEntryToPlan.isEmpty()) {
            log.info("[initCacheFromSourceOrder] 源单分录无开票计划，srcEntryIds={}", srcToTgtMap.keySet());
            return false;
        }
        // 构建"目标分录Id -> 开票计划数据包"的映射
        Map<Long, DynamicObject> tgtEntryToPlan = new LinkedHashMap<>(srcEntryToPlan.size());
        for (Map.Entry<Long, DynamicObject> entry : srcEntryToPlan.entrySet()) {
            Long srcEntryId = entry.getKey();
            Long tgtEntryId = srcToTgtMap.get(srcEntryId);
            // Plans without a matching target entry are dropped without logging.
            if (tgtEntryId != null) {
                tgtEntryToPlan.put(tgtEntryId, entry.getValue());
            }
        }
        if (tgtEntryToPlan.isEmpty()) {
            log.info("[initCacheFromSourceOrder] 映射后无有效开票计划，回退到空缓存");
            return false;
        }
        // Cache keys are target entry ids, in the order the plans were loaded.
        InvoicePlanViewHelper.refreshAllCache(view, InvoicePlanViewHelper.buildAllCache(tgtEntryToPlan));
        log.info("[initCacheFromSourceOrder] 完成，映射计划数={}", tgtEntryToPlan.size());
        return true;
    }

    /**
     * 构建"上游分录ID -> 目标分录ID"映射。根据目标单实体类型取分录来源ID字段：
     * conm_xsalcontract 用billentrysrcid，其它用entrysrcid
     */
    static Map<Long, Long> buildEntrySrcIdMapping(IDataModel model, String entryKey) {
        Map<Long, Long> mapping = new LinkedHashMap<>(8);
        if (model == null || entryKey == null || entryKey.isEmpty()) {
            return mapping;
        }
        DynamicObjectCollection tgtEntries = model.getEntryEntity(entryKey);
        if (tgtEntries == null || tgtEntries.isEmpty()) {
            return mapping;
        }
        String srcField = resolveSrcEntryIdField(model);
        for (DynamicObject tgtEntry : tgtEntries) {
            // The field read depends on the entity; a row whose upstream id is not positive is
            // skipped below.
            long srcEntryId = tgtEntry.getLong(srcField);
            // genPKValue is called on the row before its id is read, and rows whose id is still
            // not positive afterwards are excluded.
            InvoicePlanViewHelper.genPKValue(tgtEntry);
            long tgtEntryId = tgtEntry.getLong("id");
            if (srcEntryId > 0 && tgtEntryId > 0) {
                // Duplicate upstream ids keep only the last target row, since later puts overwrite
                // earlier ones.
                mapping.put(srcEntryId, tgtEntryId);
            }
        }
        log.info("[buildEntrySrcIdMapping] srcField={}, 映射数={}", srcField, mapping.size());
        return mapping;
    }

    /**
     * 根据当前目标单实体类型选择上游分录来源ID字段
     *
     * @param model 目标单据模型数据包
     * @return entrysrcid 或 billentrysrcid
     */
    private static String resolveSrcEntryIdField(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        String entityName = dataEntityType.getName();
        // The name is compared ignoring case; every other entity, conm_salcontract included, uses
        // entrysrcid.
        if ("conm_xsalcontract".equalsIgnoreCase(entityName)) {
            return SRC_BILL_ENTRY_ID;
        }
        return ENTRY_SRC_ID;
    }

    /**
     * 根据源单分录ID批量查询来源单已落库的开票计划
     *
     * @param srcEntryIds 源单分录ID集合
     * @return 来源分录ID -> 开票计划数据包 映射；查不到的分录不入映射
     */
    static Map<Long, DynamicObject> queryPlansBySrcEntryIds(Set<Long> srcEntryIds) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (srcEntryIds == null || srcEntryIds.isEmpty()) {
            return result;
        }
        // 按bizbillentryid in 来源分录ID 查询
        MainEntityType planEntityType = InvoicePlanViewHelper.getPlanEntityType();
        QFilter filter = new QFilter("bizbillentryid", "in", srcEntryIds.toArray());
        // 先查ID，再按完整实体类型加载
        DynamicObject[] idOnly = BusinessDataServiceHelper.load(
                "msbd_invoiceplan", "id", new QFilter[]{filter});
        if (idOnly == null || idOnly.length == 0) {
            return result;
        }
        // After the id-only load by filter, the ids are reloaded with the full plan entity type,
        // so complete plans with their rows are returned.
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                Arrays.stream(idOnly).map(DataEntityBase::getPkValue).toArray(),
                planEntityType);
        if (plans == null) {
            return result;
        }
        for (DynamicObject plan : plans) {
            long billEntryId = plan.getLong("bizbillentryid");
            if (billEntryId > 0) {
                // 来源开票计划关联的上游分录id -> 开票计划单据数据包
                result.put(billEntryId, plan);
            }
        }
        return result;
    }
}
