/*
 * Keeps, per form view, a page-cache JSON map from source bill entry IDs (as strings) to single
 * serialized msbd_invoiceplan records, and keeps those cached plans in step with the parent bill.
 * The map is stored as one big object under the key invoiceplan_result. It can be seeded from the
 * database by initCacheFromDb or per entry by initPlanCacheByEntryId. Each update method reads the
 * whole map, deserializes the affected plans, changes them, reserializes them and writes the whole
 * map back, so a write always replaces every entry. Other helpers split a tax-inclusive amount
 * across plan rows by percentage rates with tail adjustment, address the invoice plan sub view,
 * and set data entity state before saving.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.expense.invoiceplan.constant.InvoicePlanDualPageConstant;

/**
 * 开票计划公共视图操作工具类
 */
public class InvoicePlanViewHelper {

    /**
     * Shared logger for the cache-update methods, which log failures per entry ID rather than
     * throwing.
     */
    private static final Log log = LogFactory.getLog(InvoicePlanViewHelper.class);

    /**
     * 序列化开票计划记录。
     */
    public static String serializePlan(DynamicObject plan){
        // Wraps the single plan in an array; deserializePlan reads back only the first element of
        // such an array.
        return DynamicObjectSerializeUtil.serialize(new Object[]{plan}, getPlanEntityType());
    }

    /**
     * 反序列化开票计划记录。
     */
    public static DynamicObject deserializePlan(String planStr, MainEntityType planEntityType){
        Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(planStr, planEntityType);
        // Yields null when the string holds no records, so callers must check before using the
        // plan.
        return dynamicObjects.length > 0 ? (DynamicObject) dynamicObjects[0] : null;
    }

    /**
     * 获取开票计划实体元数据。
     */
    public static MainEntityType getPlanEntityType(){
        // Every serialize and deserialize call in this class, and the full database load, uses
        // this metadata.
        return EntityMetadataCache.getDataEntityType("msbd_invoiceplan");
    }

    /**
     * 禁止实例化
     */
    private InvoicePlanViewHelper() {
    }

    /**
     * Truncate long string for logging.
     */
    private static String truncStr(String str) {
        if (str == null) {
            return "null";
        }
        // Keeps the first 500 characters and appends the original length; for example, a
        // 1200-character plan JSON logs 500 characters followed by "...(truncated, len=1200)".
        return str.length() > 500 ? str.substring(0, 500) + "...(truncated, len=" + str.length() + ")" : str;
    }

    /**
     * 分录匹配结果
     * 用于查找分录并提取编号、金额等信息
     */
    public static class EntryMatchResult {
        /**
         * Row number of the matched entry, taken from its seq field or, if that is null, its
         * 1-based position in the collection.
         */
        public final int seq;
        public final BigDecimal amountAndTax;
        public final BigDecimal amount;
        public final BigDecimal taxAmount;

        public EntryMatchResult(int seq, BigDecimal amountAndTax,
                                BigDecimal amount, BigDecimal taxAmount) {
            this.seq = seq;
            this.amountAndTax = amountAndTax;
            this.amount = amount;
            this.taxAmount = taxAmount;
        }
    }

    /**
     * 从分录集合中查找匹配分录，提取编号与金额信息
     * <p>
     * 封装分录遍历、entry id 比对、seq/金额提取逻辑，供开票计划填充场景使用。
     * </p>
     *
     * @param billEntryColl 主单据分录集合，允许为 null（为 null 时返回 null）
     * @param focusEntryId  焦点分录 ID
     * @return 匹配结果，未找到时返回 null
     */
    public static EntryMatchResult findEntryMatch(DynamicObjectCollection billEntryColl, long focusEntryId) {
        // A null collection is treated like a missing entry: the caller gets null, with a warning
        // logged here.
        if (billEntryColl == null) {
            log.warn("findEntryMatch billEntryColl is null, focusEntryId:{}", focusEntryId);
            return null;
        }
        // Rows are scanned in order, and each row visited gets an ID first if it lacks one; rows
        // after the match keep their missing IDs.
        for (int i = 0; i < billEntryColl.size(); i++) {
            DynamicObject entry = billEntryColl.get(i);
            genPKValue(entry);
            if (focusEntryId != entry.getLong("id")) {
                continue;
            }
            Object seqObj = entry.get("seq");
            // Falls back to position when seq is null; for example, the third row (i = 2) gives
            // seq 3.
            int seq = seqObj != null ? ((Number) seqObj).intValue() : i + 1;
            BigDecimal amtAndTax = entry.getBigDecimal("amountandtax");
            BigDecimal amt = entry.getBigDecimal("amount");
            BigDecimal taxAmt = entry.getBigDecimal("taxamount");
            return new EntryMatchResult(seq, amtAndTax, amt, taxAmt);
        }
        return null;
    }

    /**
     * 主键为空或为 0 时生成主键值
     * @param curObj 数据对象
     */
    public static void genPKValue(DynamicObject curObj) {
        // Only a null key or a Long zero counts as unset; such an object gets a new global long
        // ID.
        if (curObj.getPkValue() == null || Long.valueOf(0L).equals(curObj.getPkValue())){
            curObj.set("id", DBServiceHelper.genGlobalLongId());
        }
    }

    /**
     * 获取开票计划子视图 pageId（{@code <mainPageId>_invoiceplan}）。
     *
     * @param view 主视图
     * @return 子视图 pageId
     */
    public static String getSubPageId(IFormView view) {
        // For example, a main pageId of "abc" gives the sub pageId "abc_invoiceplan".
        return view.getPageId() + "_invoiceplan";
    }

    /**
     * 判断开票计划子视图是否已存在
     *
     * @param view 主视图
     * @return true 表示已存在 / false 表示尚未创建
     */
    public static boolean isSubViewExists(IFormView view) {
        // Looks the sub view up by the derived pageId, so it only finds sub views opened under
        // that exact ID.
        return view.getView(getSubPageId(view)) != null;
    }

    /**
     * 触发已打开的开票计划子视图执行 "refreshplan" 操作
     *
     * @param view 主视图
     * @return true 表示已成功触发刷新 / false 表示子视图不存在或刷新抛错
     */
    public static boolean invokeRefresh(IFormView view) {
        // Returns false without throwing in both failure cases, leaving the caller to decide
        // whether to open the form again.
        IFormView subView = view.getView(getSubPageId(view));
        if (subView == null) {
            return false;
        }
        try {
            // The operation runs on the sub view first, and only then is the sub view passed to
            // the main view's sendFormAction; true is returned only after both calls succeed.
            subView.invokeOperation("refreshplan");
            view.sendFormAction(subView);
            return true;
        } catch (Exception e) {
            // 刷新抛错时返回 false，由调用方重新调用 showForm 兜底
            log.warn("开票计划子页面刷新失败，尝试重新showForm", e);
            return false;
        }
    }

    /**
     * 创建/更新所有开票计划数据
     *
     * @param view 视图
     * @param data 序列化后的页面数据
     */
    public static void refreshAllCache(IFormView view, String data){
        // Replaces the whole cached map, so callers must pass the complete JSON, not just the
        // changed entries.
        view.getPageCache().putBigObject("invoiceplan_result", data);
    }

    public static void removeAllCache(IFormView view){
        view.getPageCache().removeBigObject("invoiceplan_result");
    }

    /**
     * Returns the raw JSON map string, or whatever the page cache yields when nothing is stored.
     */
    public static String getCacheData(IPageCache pageCache) {
        return pageCache.getBigObject("invoiceplan_result");
    }

    public static Map<String, String> getCacheMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String cacheData = getCacheData(pageCache);
        if (StringUtils.isEmpty(cacheData)){
            // An empty cache gives a new mutable map, so callers can put into it and write it back
            // directly.
            return new HashMap<>(8);
        }
        return InvoicePlanViewHelper.parseCacheMap(cacheData);
    }

    /**
     * 批量序列化所有开票计划动态对象，生成缓存数据
     *
     * @param dataMap 源单分录ID与开票计划动态对象映射
     * @return 序列化后的开票计划数据
     */
    public static String buildAllCache(Map<Long, DynamicObject> dataMap) {
        // Keys become the string form of the entry IDs, which matches the string keys the update
        // methods look up.
        Map<String, String> cacheMap = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : dataMap.entrySet()) {
            try {
                String serialized = InvoicePlanViewHelper.serializePlan(entry.getValue());
                cacheMap.put(String.valueOf(entry.getKey()), serialized);
            } catch (Exception e) {
                // A plan that fails to serialize is logged and left out, so the result can hold
                // fewer entries than dataMap.
                log.error("序列化开票计划数据失败, entryId=" + entry.getKey(), e);
            }
        }
        return SerializationUtils.toJsonString(cacheMap);

    }

    /**
     * 解析缓存中的所有开票计划数据
     *
     * @param cacheStr JSON字符串
     * @return 分录ID -> 开票计划序列化字符串
     */
    public static Map<String, String> parseCacheMap(String cacheStr) {
        if (cacheStr == null || cacheStr.isEmpty()) {
            return new HashMap<>(8);
        }
        // Unchecked cast; values are assumed to be plan strings written by buildAllCache or the
        // update methods.
        return (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class);
    }

    public static void removePlanCacheByEntryIds(IFormView view, Set<String> entryIds) {
        // An empty set returns early without rewriting the cache.
        if (entryIds.isEmpty()){
            return;
        }
        // 更新缓存
        Map<String, String> cacheMap = getCacheMap(view);
        for (String entryId : entryIds) {
            if (cacheMap != null) {
                // IDs not present in the map are ignored; the cache is still rewritten afterwards
                // even if nothing was removed.
                cacheMap.remove(entryId);
            }
        }
        InvoicePlanViewHelper.refreshAllCache(view, SerializationUtils.toJsonString(cacheMap));
    }

    /**
     * 根据分录 ID 新建默认开票计划并写入页面缓存（覆盖同一分录 ID 的已有数据）
     *
     * @param view        视图
     * @param entryId     源单分录 ID 字符串
     * @param parentModel 主单据详情页数据模型
     * @param entryKey    源单分录实体标识
     */
    public static void initPlanCacheByEntryId(IFormView view,
                                              String entryId,
                                              IDataModel parentModel,
                                              String entryKey) {
        // 获取缓存map
        Map<String, String> cacheMap = getCacheMap(view);
        // 创建开票计划
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        // 单据状态
        plan.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 业务关闭状态
        plan.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
        // 填充开票计划数据
        InvoicePlanViewHelper.fillPlanHeaderOnObject(plan, parentModel, Long.parseLong(entryId), entryKey);
        // Serialized only after the header is filled; if the entry is not found in the parent
        // model, the plan is cached with just its status fields. A non-numeric entryId makes
        // Long.parseLong throw before the cache is touched.
        String serializedPlan = InvoicePlanViewHelper.serializePlan(plan);
        // 存入指定行的开票计划
        cacheMap.put(entryId, serializedPlan);
        // 重新更新缓存
        InvoicePlanViewHelper.refreshAllCache(view, SerializationUtils.toJsonString(cacheMap));
    }

    /**
     * Fills the same fields as fillPlanHeaderFromParent, but sets them directly on a plan object
     * instead of a page model. If the two mappings drift apart, cached plans and page plans end up
     * with different headers.
     */
    public static void fillPlanHeaderOnObject(DynamicObject plan, IDataModel parentModel, long entryId, String entryKey) {
        DynamicObjectCollection entryColl = parentModel.getEntryEntity(entryKey);
        EntryMatchResult matchResult = InvoicePlanViewHelper.findEntryMatch(entryColl, entryId);
        // When no parent entry matches, the plan is left untouched.
        if (matchResult == null) {
            return;
        }
        // 单据编号
        String mainBillNo = (String) parentModel.getValue("billno");
        // The plan number is the bill number plus "_" plus the entry row number; for example, bill
        // PO001 at seq 3 gives PO001_3.
        plan.set("billno", mainBillNo + "_" + matchResult.seq);
        // 源单编号
        plan.set("bizbillno", mainBillNo);
        // 源单实体
        String entityName = parentModel.getDataEntityType().getName();
        // Only the id of the entity object whose number equals the parent entity name is loaded;
        // the result is set even if the lookup finds nothing.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id",
                new QFilter[]{new QFilter("number", "=", entityName)});
        plan.set("bizbillentity", entity);
        Object billId = parentModel.getValue("id");
        // An unsaved bill may have no id, in which case the plan's bizbillid keeps its default.
        if (billId != null) {
            plan.set("bizbillid", billId);
        }
        plan.set("bizbillentry", entryKey);
        plan.set("bizbillentryseq", matchResult.seq);
        plan.set("bizbillentryid", entryId);
        // 业务组织
        DynamicObject org = (DynamicObject) parentModel.getValue("org");
        // Organization and currency are copied only when the parent has them, so the plan keeps
        // its defaults otherwise.
        if (org != null) {
            plan.set("org", org);
        }
        // 币别 从主单据取 settlecurrency
        DynamicObject settleCurrency = (DynamicObject) parentModel.getValue("settlecurrency");
        if (settleCurrency != null) {
            plan.set("currency", settleCurrency);
        }
        // Each amount is copied only when non-null, so a blank source amount leaves the plan's
        // default in place.
        if (matchResult.amountAndTax != null) {
            plan.set("amountandtax", matchResult.amountAndTax);
        }
        if (matchResult.amount != null) {
            plan.set("amount", matchResult.amount);
        }
        if (matchResult.taxAmount != null) {
            plan.set("taxamount", matchResult.taxAmount);
        }
    }


    // ==================== 缓存更新操作 ====================

    /**
     * 当单据币别变化，将新币别填入缓存中所有开票计划的币别字段
     *
     * @param view     主视图
     * @param newValue 新币别 DynamicObject（或 ID）
     */
    public static void updatePlanCurrency(IFormView view, Object newValue) {
        Map<String, String> cacheMap = getCacheMap(view);
        if (cacheMap == null) {
            return;
        }
        // The cache is written back only if at least one plan was updated.
        boolean changed = false;
        MainEntityType planEntityType = getPlanEntityType();
        for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
            try {
                // A plan that fails to deserialize or reserialize is logged and keeps its old
                // string in the map.
                DynamicObject planRecord = InvoicePlanViewHelper.deserializePlan(entry.getValue(), planEntityType);
                if (planRecord == null) {
                    continue;
                }
                // The value is set exactly as received, whether a currency object or an ID.
                planRecord.set("currency", newValue);
                String updatedStr = InvoicePlanViewHelper.serializePlan(planRecord);
                // Replaces the map value in place during iteration, which changes no keys and so
                // does not disturb the loop.
                entry.setValue(updatedStr);
                changed = true;
            } catch (Exception e) {
                log.error("更新开票计划单头字段失败, entryId=" + entry.getKey(), e);
            }
        }
        if (changed) {
            //  写回
            InvoicePlanViewHelper.refreshAllCache(view, SerializationUtils.toJsonString(cacheMap));
            log.info("[updatePlanCurrency] 已更新所有plan币别, cacheKeys={}", cacheMap.keySet());
        }
    }


    /**
     * 当主单据分录字段变化时，将变化的字段同步到已缓存的开票计划分录中
     *
     * @param view        主视图
     * @param newValue    新值 DynamicObject（或 ID）
     * @param fieldKey    变化的字段 Key
     * @param entryId     源单分录 ID
     */
    public static void updatePlanEntryField(IFormView view, Object newValue,String fieldKey, String entryId) {
        // Delegates to the batch method with a one-entry immutable map.
        updatePlanEntryFields(view, Collections.singletonMap(fieldKey, newValue), entryId);
    }

    public static void updatePlanEntryFields(IFormView view, Map<String, Object> fieldValues, String entryId) {
        // A null or empty field map changes nothing.
        if (fieldValues == null || fieldValues.isEmpty()) {
            return;
        }
        Map<String, String> cacheMap = getCacheMap(view);
        if (cacheMap == null) {
            return;
        }
        String planStr = cacheMap.get(entryId);
        // If no plan is cached for this entry yet, the change is not recorded anywhere; it only
        // reaches plans created later.
        if (StringUtils.isEmpty(planStr)) {
            log.info("[updatePlanEntryFields] 缓存无plan, entryId={}", entryId);
            return;
        }
        try {
            DynamicObject planRecord = InvoicePlanViewHelper.deserializePlan(planStr, getPlanEntityType());
            if (planRecord == null) {
                return;
            }
            DynamicObjectCollection planEntryColl = planRecord.getDynamicObjectCollection("invoiceplanentry");
            if (planEntryColl != null) {
                for (DynamicObject planEntry : planEntryColl) {
                    for (Map.Entry<String, Object> fieldEntry : fieldValues.entrySet()) {
                        // Every field value is written to every row of the plan, not to one chosen
                        // row.
                        planEntry.set(fieldEntry.getKey(), fieldEntry.getValue());
                    }
                }
            }
            String updatedStr = InvoicePlanViewHelper.serializePlan(planRecord);
            cacheMap.put(entryId, updatedStr);
            InvoicePlanViewHelper.refreshAllCache(view, SerializationUtils.toJsonString(cacheMap));
            // Logs the updated plan JSON truncated to 500 characters to keep log lines bounded.
            log.info("[updatePlanEntryFields] entryId={}, fields={}, planJson={}", entryId, fieldValues.keySet(),
                    truncStr(updatedStr));
        } catch (Exception e) {
            // On any failure the cache stays as it was before the call.
            log.error("批量更新开票计划分录字段失败, entryId=" + entryId, e);
        }
    }


    /**
     * 当源单金额字段变化时，重新计算并更新缓存中的开票计划金额
     *
     * @param view        主视图
     * @param model       详情页数据模型
     * @param entryId     源单分录 ID
     * @param amountAndTax 含税金额（仅用于日志）
     * @param rowIndex    变更行索引
     */
    public static void updatePlanAmountField(IFormView view, IDataModel model,
                                             String entryId, Object amountAndTax, int rowIndex) {
        // The new amounts are read from model row rowIndex, so rowIndex must be the row whose ID
        // is entryId; the amountAndTax argument is used only for logging.
        Map<String, String> cacheMap = getCacheMap(view);
        if (cacheMap == null) {
            return;
        }
        String planStr = cacheMap.get(entryId);
        if (StringUtils.isEmpty(planStr)) {
            log.info("[updatePlanAmountField] 缓存无plan, entryId={}", entryId);
            return;
        }
        try {
            DynamicObject planRecord = InvoicePlanViewHelper.deserializePlan(planStr, getPlanEntityType());
            if (planRecord == null) {
                return;
            }

            // The casts assume the model holds BigDecimal values for these fields.
            BigDecimal newAmount = (BigDecimal) model.getValue("amount", rowIndex);
            BigDecimal newAmountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
            BigDecimal newTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);

            // 币别精度
            DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
            // Uses the bill's settlement currency amount precision, or 2 when it is missing or not
            // positive.
            int amtPrecision = InvoicePlanViewHelper.getCurrencyPrecision(currency, "amtprecision");

            // 更新缓存中的单头金额
            planRecord.set("amount", newAmount);
            planRecord.set("amountandtax", newAmountAndTax);
            planRecord.set("taxamount", newTaxAmount);

            // 按发票占比重新计算分录的发票金额（按分录顺序逐行取 invoiceRate）
            DynamicObjectCollection planEntryColl = planRecord.getDynamicObjectCollection("invoiceplanentry");
            if (planEntryColl != null) {
                // Rates are collected in row order, so the returned amounts line up with the rows
                // by index.
                List<BigDecimal> rateList = new ArrayList<>(planEntryColl.size());
                for (DynamicObject planEntry : planEntryColl) {
                    rateList.add(planEntry.getBigDecimal("invoicerate"));
                }
                List<BigDecimal> amounts = InvoicePlanViewHelper
                        .calcInvoiceAmountsWithTailAdjustment(newAmountAndTax, rateList, amtPrecision);
                for (int i = 0; i < planEntryColl.size(); i++) {
                    // The result list always has one entry per rate, so indexing by row is in
                    // range.
                    planEntryColl.get(i).set("invoiceamount", amounts.get(i));
                }
            }

            String updatedStr = InvoicePlanViewHelper.serializePlan(planRecord);
            cacheMap.put(entryId, updatedStr);
            InvoicePlanViewHelper.refreshAllCache(view, SerializationUtils.toJsonString(cacheMap));
            log.info("[updatePlanAmountField] entryId={}, amountAndTax={}, planJson={}", entryId, amountAndTax,
                    truncStr(updatedStr));
        } catch (Exception e) {
            // If anything fails, the cached plan keeps its previous amounts.
            log.error("更新开票计划金额字段失败, entryId=" + entryId, e);
        }
    }

    /**
     * 从父单据填充开票计划头数据
     *
     * @param model       开票计划子页面模型
     * @param parentModel 单据详情页数据模型
     * @param entryId     源单分录ID
     * @param matchResult 分录匹配结果
     * @param entryKey    源单分录编码
     */
    public static void fillPlanHeaderFromParent(IDataModel model, IDataModel parentModel, long entryId,
                                                EntryMatchResult matchResult, String entryKey) {
        // Writes through the sub page model's setValue instead of onto a plan object; otherwise
        // the header mapping is the same as fillPlanHeaderOnObject.
        if (matchResult == null) {
            return;
        }

        String mainBillNo = (String) parentModel.getValue("billno");
        // For example, bill PO001 with entry seq 2 gives plan number PO001_2.
        String planBillNo = mainBillNo + "_" + matchResult.seq;
        // 单据编号 单据编号_分录序号
        model.setValue("billno", planBillNo);
        // 源单编号 主单号
        model.setValue("bizbillno", mainBillNo);
        // 源单实体 主单实体 通过实体编码匹配
        MainEntityType mainDataEntityType = parentModel.getDataEntityType();
        // Resolves the parent entity to its entity object by number and loads only its id.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id",
                new QFilter[]{new QFilter("number", "=", mainDataEntityType.getName())});
        model.setValue("bizbillentity", entity);

        // 源单ID 主单ID
        Object billId = parentModel.getValue("id");
        if (billId != null) {
            model.setValue("bizbillid", billId);
        }
        // 源单分录 主单分录实体编码
        model.setValue("bizbillentry", entryKey);
        // 源单分录序号
        model.setValue("bizbillentryseq", matchResult.seq);
        // 源单分录ID 分录主键
        model.setValue("bizbillentryid", entryId);
        // 业务组织
        DynamicObject org = (DynamicObject) parentModel.getValue("org");
        // Organization, currency and amounts are set only when present, so existing page values
        // are not overwritten with null.
        if (org != null) {
            model.setValue("org", org);
        }
        // 币别 从主单据取 settlecurrency
        DynamicObject settleCurrency = (DynamicObject) parentModel.getValue("settlecurrency");
        if (settleCurrency != null) {
            model.setValue("currency", settleCurrency);
        }

        if (matchResult.amountAndTax != null) {
            model.setValue("amountandtax", matchResult.amountAndTax);
        }
        if (matchResult.amount != null) {
            model.setValue("amount", matchResult.amount);
        }
        if (matchResult.taxAmount != null) {
            model.setValue("taxamount", matchResult.taxAmount);
        }
    }

    /**
     * 将开票计划的DB数据同步到缓存中
     * <p>
     * 通过当前单据ID（{@code bizbillid}）从数据库加载已有的开票计划，
     * 以分录ID为 key 写入页面缓存。
     * </p>
     *
     * @param view  视图
     * @param model 详情页数据模型
     * @return true 表示 DB 有数据已加载到缓存，false 表示单据未保存或 DB 无数据
     */
    public static boolean initCacheFromDb(IFormView view, IDataModel model) {
        // Returns false, leaving the cache untouched, when the bill has no id or that id is not
        // yet stored in the parent entity's table.
        Object billId = model.getValue("id");
        // 单据尚未保存到数据库时不初始化
        if (billId == null || !QueryServiceHelper.exists(model.getDataEntityType().getName(), billId)){
            return false;
        }

        // Plans are loaded in two steps: IDs are queried by bizbillid, then full records,
        // including entry rows, are loaded by those primary keys.
        MainEntityType planEntityType = getPlanEntityType();
        // 先查询 ID，再用 ID 加载全量数据
        DynamicObject[] idOnly = BusinessDataServiceHelper.load(
                "msbd_invoiceplan",
                "id",
                new QFilter[]{new QFilter("bizbillid", "=", billId)}
        );
        // With no matching IDs, the second load is skipped and an empty array is used.
        DynamicObject[] invoicePlans = idOnly != null && idOnly.length > 0
                ? BusinessDataServiceHelper.load(Arrays.stream(idOnly).map(DataEntityBase::getPkValue).toArray(),
                planEntityType)
                : new DynamicObject[0];
        if (invoicePlans.length > 0) {
            Map<Long, DynamicObject> entryIdToPlanMap = new HashMap<>();
            for (DynamicObject plan : invoicePlans) {
                long billEntryId = plan.getLong("bizbillentryid");
                // Plans with a bizbillentryid of zero or less are skipped; if two plans share an
                // entry ID, the later one in the array wins.
                if (billEntryId > 0) {
                    entryIdToPlanMap.put(billEntryId, plan);
                }
            }
            // Replaces the whole cache, so any plans cached before this call are discarded.
            InvoicePlanViewHelper.refreshAllCache(view, InvoicePlanViewHelper.buildAllCache(entryIdToPlanMap));
            log.info("initCacheFromDb: billId={}, plans={}", billId, invoicePlans.length);
            return true;
        }
        return false;
    }

    /**
     * 计算发票金额：含税金额 × 发票占比% / 100
     * <p>
     * {@code invoiceRate} 为百分比值，内部除以 100 后按精度四舍五入。
     * </p>
     *
     * @param amountAndTax 含税金额（可为 null）
     * @param invoiceRate  发票占比（%，可为 null）
     * @param scale        精度位数
     * @return 计算结果，任一参数为 null 时返回 null
     */
    public static BigDecimal calcInvoiceAmount(BigDecimal amountAndTax, BigDecimal invoiceRate, int scale) {
        // A null amount or rate gives null, which the list method turns into zero.
        if (amountAndTax == null || invoiceRate == null) {
            return null;
        }
        // The rate is a percentage and the result is rounded HALF_UP to scale; for example, 100.05
        // × 50 / 100 = 50.025 becomes 50.03 at scale 2.
        return amountAndTax.multiply(invoiceRate)
                .divide(BigDecimal.valueOf(100), scale, RoundingMode.HALF_UP);
    }

    /**
     * 按行顺序计算分录发票金额，占比合计达到上限时末条有效分录用含税金额减去已分摊和（尾差调整）
     * <p>
     * 规则：{@code invoiceRate} 为百分比值；若有效占比合计等于
     * {@link InvoicePlanDualPageConstant#MAX_INVOICE_RATE_SUM} 且末条有效占比不在第一行，
     * 则前述行按比例计算并四舍五入，末条取 {@code 含税金额 - 前述金额合计}。否则逐行四舍五入计算。
     * </p>
     *
     * @param amountAndTax 含税金额（可为 null，按 0 处理）
     * @param rateList     按行顺序的发票占比列表（元素可为 null，按 0 处理）
     * @param scale        精度位数
     * @return 与 rateList 同序的发票金额列表
     */
    public static List<BigDecimal> calcInvoiceAmountsWithTailAdjustment(BigDecimal amountAndTax,
            List<BigDecimal> rateList, int scale) {
        // rateList must not be null; an empty list gives an empty result.
        List<BigDecimal> amounts = new ArrayList<>(rateList.size());
        if (rateList.isEmpty()) {
            return amounts;
        }
        if (amountAndTax == null) {
            amountAndTax = BigDecimal.ZERO;
        }
        // Null and zero rates are skipped; lastValidIndex ends at the last row with a non-zero
        // rate, or −1 if there is none.
        BigDecimal rateSum = BigDecimal.ZERO;
        int lastValidIndex = -1;
        for (int i = 0; i < rateList.size(); i++) {
            BigDecimal r = rateList.get(i);
            if (r != null && r.compareTo(BigDecimal.ZERO) != 0) {
                rateSum = rateSum.add(r);
                lastValidIndex = i;
            }
        }
        // compareTo compares by value and ignores scale, so sums such as 50 + 50.00 are compared
        // numerically.
        boolean fullAllocation = rateSum.compareTo(InvoicePlanDualPageConstant.MAX_INVOICE_RATE_SUM) == 0;
        // Tail adjustment needs at least one earlier row to absorb rounding; when only row 0
        // carries a rate, the plain branch rounds that row instead.
        if (fullAllocation && lastValidIndex > 0) {
            BigDecimal sumPrev = BigDecimal.ZERO;
            for (int i = 0; i < rateList.size(); i++) {
                BigDecimal r = rateList.get(i) != null ? rateList.get(i) : BigDecimal.ZERO;
                if (r.compareTo(BigDecimal.ZERO) == 0) {
                    amounts.add(BigDecimal.ZERO);
                } else if (i == lastValidIndex) {
                    // The last valid row absorbs the rounding difference. It is not rounded to
                    // scale, so its scale is the larger of the scales of amountAndTax and the
                    // earlier amounts.
                    BigDecimal lastAmt = amountAndTax.subtract(sumPrev);
                    amounts.add(lastAmt);
                } else {
                    BigDecimal amt = calcInvoiceAmount(amountAndTax, r, scale);
                    if (amt == null) {
                        amt = BigDecimal.ZERO;
                    }
                    amounts.add(amt);
                    sumPrev = sumPrev.add(amt);
                }
            }
        } else {
            // Without full allocation, each row is rounded on its own, so the amounts may not sum
            // exactly to amountAndTax; null rates give zero.
            for (BigDecimal r : rateList) {
                BigDecimal amt = calcInvoiceAmount(amountAndTax, r, scale);
                amounts.add(amt != null ? amt : BigDecimal.ZERO);
            }
        }
        return amounts;
    }

    /**
     * 发票占比累计上限校验
     * <p>
     * 遍历页面分录集合，将 {@code changedRowIdx} 行的占比替换为
     * {@code newRate} 后累加，若合计超过上限则返回实际合计值供调用方构造提示；
     * 未超限返回 null。
     * </p>
     *
     * @param pageEntryColl 页面开票计划分录集合
     * @param newRate       本次变更后的新占比
     * @param changedRowIdx 本次变更行索引
     * @return 超上限时返回累计占比（BigDecimal），未超限时返回 null
     */
    public static BigDecimal validateRateSum(DynamicObjectCollection pageEntryColl,
                                             BigDecimal newRate, int changedRowIdx) {
        // Null rates are skipped while summing.
        BigDecimal rateSum = BigDecimal.ZERO;
        int rowIdx = 0;
        for (DynamicObject entry : pageEntryColl) {
            BigDecimal rate;
            // The changed row is counted with newRate instead of its stored rate; if changedRowIdx
            // matches no row, newRate is not counted at all.
            if (rowIdx == changedRowIdx) {
                rate = newRate;
            } else {
                rate = entry.getBigDecimal("invoicerate");
            }
            if (rate != null) {
                rateSum = rateSum.add(rate);
            }
            rowIdx++;
        }
        // Only a sum strictly above the cap is reported; a sum equal to the cap returns null.
        if (rateSum.compareTo(InvoicePlanDualPageConstant.MAX_INVOICE_RATE_SUM) > 0) {
            return rateSum;
        }
        return null;
    }

    /**
     * 获取开票计划分录中设置了别名的字段名
     * @param mainEntityType 开票计划实体元数据
     */
    public static List<String> getBinderFields(MainEntityType mainEntityType){
        // The order of the result follows the iteration order of getAllFields.
        List<String> binderFields = new ArrayList<>();
        mainEntityType.getAllFields().forEach((k, field) -> {
            // Keeps only fields whose parent is the invoiceplanentry entry and that have a
            // non-empty alias.
            if ("invoiceplanentry".equals(field.getParent().getName()) && StringUtils.isNotEmpty(field.getAlias())) {
                // 仅取有别名的分录字段
                binderFields.add(field.getName());
            }
        });
        return binderFields;
    }

    /**
     * 从币别数据项中提取指定精度，未配置时回退至默认 2
     * <p>
     * 对 ≤0 的值一并回退至默认值。
     * </p>
     *
     * @param currency 币别数据项（可为 null）
     * @param key      精度字段名（如 {@code amtprecision}）
     * @return 有效精度，未配置或 ≤0 时返回默认值 2
     */
    public static int getCurrencyPrecision(DynamicObject currency, String key) {
        int fallback = 2;
        if (currency == null) {
            return fallback;
        }
        // Any value that is not positive falls back to 2, including a currency configured with
        // precision 0.
        int v = currency.getInt(key);
        return v > 0 ? v : fallback;
    }

    public static void rebuildDataEntityState(DynamicObject planRecord, DynamicObject targetEntity,
            String mainTableName, String entryTableName) {
        // Reads primary keys from planRecord but writes state only to targetEntity; if either is
        // null, nothing changes.
        if (planRecord == null || targetEntity == null) {
            return;
        }
        Object planPk = planRecord.getPkValue();
        DataEntityState state = targetEntity.getDataEntityState();
        // pk 为空或为 0 视为新增数据
        boolean isFromDb = planPk != null && !Long.valueOf(0L).equals(planPk);
        state.setFromDatabase(isFromDb);
        // Both new and existing targets are marked dirty and business-changed.
        state.setDirty(true);
        state.setBizChanged(true);
        if (isFromDb) {
            // The snapshot lists the main table with the plan key, then the entry table with the
            // keys of entry rows that have non-zero keys.
            PkSnapshotSet snapshots = new PkSnapshotSet();
            snapshots.Snapshots = new ArrayList<>();
            PkSnapshot mainSnap = new PkSnapshot();
            mainSnap.TableName = mainTableName;
            mainSnap.Oids = new Object[]{planPk};
            snapshots.Snapshots.add(mainSnap);
            DynamicObjectCollection entries = planRecord.getDynamicObjectCollection("invoiceplanentry");
            if (entries != null && !entries.isEmpty()) {
                List<Object> entryPks = new ArrayList<>();
                for (DynamicObject entry : entries) {
                    Object epk = entry.getPkValue();
                    if (epk != null && !Long.valueOf(0L).equals(epk)) {
                        entryPks.add(epk);
                    }
                }
                // The entry table snapshot is added only when at least one entry row already has a
                // key.
                if (!entryPks.isEmpty()) {
                    PkSnapshot entrySnap = new PkSnapshot();
                    entrySnap.TableName = entryTableName;
                    entrySnap.Oids = entryPks.toArray();
                    snapshots.Snapshots.add(entrySnap);
                }
            }
            state.setPkSnapshotSet(snapshots);
        } else {
            // New targets get no key snapshot.
            state.setPkSnapshotSet(null);
        }
    }


    /**
     * 重置开票计划 DataEntityState 为新对象状态
     * <p>
     * 将主键置为 0，并设置 {@code FromDatabase=false, BizChanged=true, Dirty=true}，
     * 清空主键快照。
     * </p>
     *
     * @param plan 待保存的开票计划 DynamicObject
     */
    public static void resetInvoicePlanDataEntityState(DynamicObject plan) {
        // A null plan is ignored.
        if (plan != null) {
            // 将pk值设置为0L
            plan.set("id",0L);
            // Only the header key is reset to zero; the entry rows keep their keys, while the
            // state is set to new, changed and without a snapshot.
            plan.getDataEntityState().setBizChanged(true);
            plan.getDataEntityState().setFromDatabase(false);
            plan.getDataEntityState().setPkSnapshotSet(null);
            plan.getDataEntityState().setDirty(true);
        }
    }
}
