/*
 * Fills the invoice plan page cache of a target bill opened by a BOTP push from the plans already
 * stored against its source bill entries. initCacheFromBotp maps each target entry to its source
 * entry through srcbillentryid and loads the stored plans for those source entries. It deep-clones
 * each plan with new ids and ownership pointing at the target bill, zeroes its written-back
 * amounts, and passes the clones to InvoicePlanViewHelper to rebuild the cache. Each step that
 * yields nothing returns false, so the caller can run its ordinary initialization.
 * fillDefaultLineType is a separate utility that fills empty line types from a business type's
 * default.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * BOTP下推时开票计划初始化的帮助类
 */
public class InvoicePlanBotpHelper {

    private static final Log log = LogFactory.getLog(InvoicePlanBotpHelper.class);

    private InvoicePlanBotpHelper() {
    }

    /**
     * <p>判断界面是不是通过botp下推打开的
     * <p>依据自定义参数 botptag_of_datasource
     *
     * @param view 界面视图
     * @return <li><b>true</b> : 下推来的</li>
     * <li><b>false</b> : 非下推来的</li>
     */
    public static boolean isBotpPush(IFormView view) {
        if (view != null && view.getFormShowParameter() != null) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            // The flag must be the exact string true; a missing parameter or any other value
            // counts as not pushed.
            return "true".equals(formShowParameter.getCustomParam("botptag_of_datasource"));
        }
        return false;
    }

    /**
     * botp转单初始化，即来源单下推到目标单的，根据来源单分录已落库的开票计划，克隆后按目标分录填充缓存
     *
     * @param view     视图
     * @param model    目标单据的模型数据包
     * @param entryKey 目标单据分录的key
     * @return true-已根据来源单开票计划初始化缓存；
     * false-已有缓存或无可用的来源计划，需走正常初始化
     */
    public static boolean initCacheFromBotp(IFormView view, IDataModel model, String entryKey) {
        // 如果已经有缓存了，不处理
        String cacheData = InvoicePlanViewHelper.getCacheData(view.getPageCache());
        // An existing cache is left as it is, and returning false hands initialization back to the
        // caller.
        if (cacheData != null) {
            return false;
        }
        // 构建"来源分录ID -> 目标分录ID"映射
        Map<Long, Long> srcToTgtEntryIdMap = buildEntryIdMappingBySrcField(model, entryKey);
        if (srcToTgtEntryIdMap.isEmpty()) {
            log.info("[initCacheFromBotp] 目标单无有效srcbillentryid，回退到正常初始化");
            return false;
        }
        // 根据来源分录ID批量查询来源单已落库的开票计划
        Map<Long, DynamicObject> srcEntryIdToPlan = querySourcePlansByEntryIds(srcToTgtEntryIdMap.keySet());
        if (srcEntryIdToPlan.isEmpty()) {
            log.info("[initCacheFromBotp] 源单分录无开票计划，srcEntryIds={}，回退到正常初始化", srcToTgtEntryIdMap.keySet());
            return false;
        }
        // 克隆来源计划并按目标分录重映射
        Map<Long, DynamicObject> tgtEntryIdToPlan = new LinkedHashMap<>(srcEntryIdToPlan.size());
        for (Map.Entry<Long, DynamicObject> entry : srcEntryIdToPlan.entrySet()) {
            Long srcEntryId = entry.getKey();
            // 来源分录对应的目标分录ID
            Long tgtEntryId = srcToTgtEntryIdMap.get(srcEntryId);
            // The lookup uses the same keys the query filtered on; a plan without a target entry
            // is logged and skipped rather than attached to another row.
            if (tgtEntryId == null) {
                log.warn("[initCacheFromBotp] 源单分录ID={}无对应目标分录，跳过", srcEntryId);
                continue;
            }
            // Cloning leaves the loaded source plan unchanged while the copy is rewritten for the
            // target entry.
            DynamicObject clonedPlan = clonePlanForTarget(entry.getValue(), tgtEntryId, model);
            tgtEntryIdToPlan.put(tgtEntryId, clonedPlan);
        }
        if (tgtEntryIdToPlan.isEmpty()) {
            log.info("[initCacheFromBotp] 克隆后无有效开票计划，回退到正常初始化");
            return false;
        }
        // 构建缓存并写入PageCache
        InvoicePlanViewHelper.refreshAllCache(view, InvoicePlanViewHelper.buildAllCache(tgtEntryIdToPlan));
        log.info("[initCacheFromBotp] 完成，克隆计划数={}", tgtEntryIdToPlan.size());
        return true;
    }

    /**
     * 构建"来源分录ID -> 目标分录ID"映射
     *
     * @param model    目标单据模型数据包
     * @param entryKey 目标单据分录的key
     * @return 来源分录ID -> 目标分录ID 映射（LinkedHashMap保持顺序）
     */
    private static Map<Long, Long> buildEntryIdMappingBySrcField(IDataModel model, String entryKey) {
        Map<Long, Long> mapping = new LinkedHashMap<>(8);
        if (model == null || entryKey == null || entryKey.isEmpty()) {
            return mapping;
        }
        DynamicObjectCollection tgtEntries = model.getEntryEntity(entryKey);
        if (tgtEntries == null || tgtEntries.isEmpty()) {
            return mapping;
        }
        for (DynamicObject tgtEntry : tgtEntries) {
            long srcEntryId = tgtEntry.getLong("srcbillentryid");
            // genPKValue is called on the row before its id is read, and rows whose id is still
            // not positive afterwards are left out of the mapping.
            InvoicePlanViewHelper.genPKValue(tgtEntry);
            long tgtEntryId = tgtEntry.getLong("id");
            log.info("[buildEntryIdMappingBySrcField] srcEntryId={}, tgtEntryId={}",
                    srcEntryId, tgtEntryId);
            if (srcEntryId > 0 && tgtEntryId > 0) {
                // If two target rows point at the same source entry, the later row overwrites the
                // earlier one, so only the last row receives the cloned plan.
                mapping.put(srcEntryId, tgtEntryId);
            }
        }
        log.info("[buildEntryIdMappingBySrcField] 映射数={}", mapping.size());
        return mapping;
    }

    /**
     * 根据来源分录ID（bizbillentryid）查询已落库的开票计划
     *
     * @param srcEntryIds 来源单分录ID集合
     * @return 来源分录ID -> 开票计划数据包 映射
     */
    private static Map<Long, DynamicObject> querySourcePlansByEntryIds(Set<Long> srcEntryIds) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (srcEntryIds == null || srcEntryIds.isEmpty()) {
            return result;
        }
        // 查询条件：bizbillentryid in srcEntryIds
        MainEntityType planEntityType = InvoicePlanViewHelper.getPlanEntityType();
        QFilter filter = new QFilter("bizbillentryid", "in", srcEntryIds.toArray());
        // 先查ID，再按完整实体类型加载
        DynamicObject[] idOnly = BusinessDataServiceHelper.load(
                "msbd_invoiceplan", "id", new QFilter[]{filter});
        if (idOnly == null || idOnly.length == 0) {
            return result;
        }
        // The first load fetches only the id field by filter; this second load reads those ids
        // with the full plan entity type, so the plans come back with their invoiceplanentry rows
        // for cloning.
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                Arrays.stream(idOnly).map(DataEntityBase::getPkValue).toArray(),
                planEntityType);
        if (plans == null) {
            return result;
        }
        for (DynamicObject plan : plans) {
            long billEntryId = plan.getLong("bizbillentryid");
            if (billEntryId > 0) {
                // Plans that share an entry id overwrite each other, so the last loaded plan for
                // an entry is the one kept.
                result.put(billEntryId, plan);
            }
        }
        return result;
    }

    /**
     * 克隆来源计划并填充目标单据归属信息，同时重新生成ID并清零回写金额
     *
     * @param srcPlan    来源单开票计划数据包
     * @param tgtEntryId 目标分录ID
     * @param model      目标单据模型数据包
     * @return 克隆后的计划数据包，归属字段已指向目标单
     */
    private static DynamicObject clonePlanForTarget(DynamicObject srcPlan, Long tgtEntryId, IDataModel model) {
        // 深度克隆
        DynamicObject cloned = (DynamicObject) OrmUtils.clone(srcPlan, true, true);
        // 生成新的计划单据ID
        cloned.set("id", DBServiceHelper.genGlobalLongId());
        // 目标单据信息
        Object tgtBillId = model.getValue("id");
        // When the target bill has no id value yet, the clone keeps the source bill id; likewise
        // the source bill number stays when billno is null.
        if (tgtBillId != null) {
            cloned.set("bizbillid", tgtBillId);
        }
        String bizBillEntity = model.getDataEntityType() == null ? "" : model.getDataEntityType().getName();
        cloned.set("bizbillentity", bizBillEntity);
        // The entry key is always set to billentry, whatever entryKey the mapping used.
        cloned.set("bizbillentry", "billentry");
        String tgtBillNo = (String) model.getValue("billno");
        if (tgtBillNo != null) {
            cloned.set("bizbillno", tgtBillNo);
        }
        // 目标分录信息
        cloned.set("bizbillentryid", tgtEntryId);
        // 重置状态为 A
        cloned.set("billstatus", "A");
        // 重置分录：克隆会带入源计划分录
        DynamicObjectCollection planEntries = cloned.getDynamicObjectCollection("invoiceplanentry");
        if (planEntries == null) {
            return cloned;
        }
        // Each plan row gets a new id, has arjoinamount, recamount and invoicedamount set to zero,
        // and has islocked set to 1.
        for (DynamicObject planEntry : planEntries) {
            planEntry.set("id", DBServiceHelper.genGlobalLongId());
            planEntry.set("arjoinamount", BigDecimal.ZERO);
            planEntry.set("recamount", BigDecimal.ZERO);
            planEntry.set("invoicedamount", BigDecimal.ZERO);
            planEntry.set("islocked", "1");
        }
        return cloned;
    }

    /**
     * 按业务类型的默认行类型填充分录中为空的行类型
     *
     * @param finArBill 财务应收单实体数据包
     * @param entries   待填充的分录集合
     */
    public static void fillDefaultLineType(DynamicObject finArBill, List<DynamicObject> entries) {
        if (finArBill == null || entries == null || entries.isEmpty()) {
            return;
        }
        DynamicObject bizType = finArBill.getDynamicObject("biztype");
        if (bizType == null) {
            return;
        }
        // 从缓存获取业务类型完整数据（含linetypeentry分录）
        DynamicObject fullBizType = BusinessDataServiceHelper.loadSingleFromCache(
                bizType.getPkValue(), "bd_biztype");
        DynamicObjectCollection lineTypeEntries = fullBizType != null
                ? fullBizType.getDynamicObjectCollection("linetypeentry") : null;
        if (lineTypeEntries == null || lineTypeEntries.isEmpty()) {
            return;
        }
        // 获取默认行类型id
        Long defaultLineTypeId = null;
        // Only the first row flagged isdefault is used; if no row is flagged, the id stays null
        // and nothing is filled.
        for (DynamicObject lineTypeEntry : lineTypeEntries) {
            if (lineTypeEntry.getBoolean("isdefault")) {
                defaultLineTypeId = lineTypeEntry.getLong("linetypeid.id");
                break;
            }
        }
        if (defaultLineTypeId != null && defaultLineTypeId > 0) {
            DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(
                    defaultLineTypeId, "bd_linetype");
            // A default line type whose enable value is not 1 is ignored, and rows that already
            // have a line type are never overwritten.
            if (lineType != null && "1".equals(lineType.getString("enable"))) {
                for (DynamicObject entry : entries) {
                    if (entry.get("linetype") == null) {
                        entry.set("linetype", lineType);
                    }
                }
                log.info("[BotpHelper] 设置默认行类型, lineType={}", lineType.getString("number"));
            }
        }
    }
}
