/*
 * Keeps expense records in step with the business bills they belong to. submitForExpsBill loads
 * the bills and works through each mapped expense entity in turn. It rewrites each record's calc
 * fields from its bill and marks the record submitted, each step limited by its own
 * comma-separated id list. synExpsStatus maps the later operations to a record status, and
 * deleteExpenseBill removes records from every configured expense entity. Record lookup and field
 * mapping go through ExpenseBillHelper.
 */
package kd.mpscmm.msbd.expense.business.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.common.consts.RefConfigConst;

/**
 * 说明：费用记录服务，随业务单据的操作重算、同步状态或删除费用记录
 */
public class ExpenseService {

    private ExpenseService() {
    }

    /**
     * 说明：业务单据提交后重算费用记录并同步状态
     * @param entityName 业务单据实体标识
     * @param billIds 业务单据ID
     * @param synStatusBillIds 需同步状态的单据ID（逗号分隔，为空时全部）
     * @param needReCal 需重算的单据ID（逗号分隔，为空时全部）
     */
    public static void submitForExpsBill(String entityName, Set<Long> billIds, String synStatusBillIds, String needReCal) {
        MainEntityType bizType = EntityMetadataCache.getDataEntityType(entityName);
        // Bills are indexed by id, so each record finds its bill without another load.
        Map<Long, DynamicObject> bills = new HashMap<>(billIds.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), bizType)) {
            bills.put(bill.getLong("id"), bill);
        }
        for (Map.Entry<String, Map<String, String>> mapping : ExpenseBillHelper.getReCalMapping(entityName).entrySet()) {
            DynamicObject[] records = ExpenseBillHelper.loadExpsRecords(mapping.getKey(), entityName, billIds,
                    mapping.getValue().keySet());
            for (DynamicObject record : records) {
                long billId = record.getLong("bizbillid");
                DynamicObject bill = bills.get(billId);
                // Recalculation needs both the loaded bill and its id in needReCal, so with
                // needReCal blank every record whose bill loaded is recalculated.
                if (bill != null && isListed(needReCal, billId)) {
                    long entryId = record.getLong("bizbillentryid");
                    // Each calc field gets the mapped business value, read from the record's own
                    // entry row when the business field lives on an entry.
                    mapping.getValue().forEach((calField, bizField) -> record.set(calField,
                            ExpenseBillHelper.getBizFieldValue(bizType, bill, bizField, entryId)));
                }
                // This step is independent of recalculation. A listed bill's records become
                // submitted even when they are not recalculated or their bill did not load.
                if (isListed(synStatusBillIds, billId)) {
                    record.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                }
            }
            // Saved once per expense entity, after all its records are changed. Records touched by
            // neither branch are saved as loaded.
            SaveServiceHelper.save(records);
        }
    }

    /**
     * 说明：删除业务单据的费用记录（所有引用配置的费用实体）
     * @param billIds 业务单据ID
     */
    public static void deleteExpenseBill(Set<Long> billIds) {
        Set<String> expsEntities = new LinkedHashSet<>();
        // Reads every reference configuration, enabled or not and for any business entity, and
        // collects each distinct expense entity they name.
        for (DynamicObject config : BusinessDataServiceHelper.load(RefConfigConst.DT, "id,refentity", new QFilter[0])) {
            for (DynamicObject refEntity : config.getDynamicObjectCollection(RefConfigConst.REF_ENTITY_DT)) {
                DynamicObject expsEntity = refEntity.getDynamicObject(RefConfigConst.REF_ENTITY_KEY);
                if (expsEntity != null) {
                    expsEntities.add(expsEntity.getString("number"));
                }
            }
        }
        for (String expsEntity : expsEntities) {
            DeleteServiceHelper.delete(expsEntity, new QFilter[]{new QFilter("bizbillid", "in", billIds)});
        }
    }

    /**
     * 说明：同步费用记录状态：撤销、反审核为暂存，审核为已审核
     * @param entityName 业务单据实体标识
     * @param billIds 业务单据ID
     * @param statusField 状态字段标识
     * @param opKey 操作标识（unsubmit、audit、unaudit）
     */
    public static void synExpsStatus(String entityName, Set<Long> billIds, String statusField, String opKey) {
        String status;
        // Only audit, unsubmit and unaudit change the status; any other opKey returns before
        // anything is loaded or saved.
        if ("audit".equals(opKey)) {
            status = BillStatusEnum.AUDIT.getValue();
        } else if ("unsubmit".equals(opKey) || "unaudit".equals(opKey)) {
            status = BillStatusEnum.SAVE.getValue();
        } else {
            return;
        }
        for (String expsEntity : ExpenseBillHelper.getReCalMapping(entityName).keySet()) {
            // No calc fields are needed here, since only the status is written.
            DynamicObject[] records = ExpenseBillHelper.loadExpsRecords(expsEntity, entityName, billIds,
                    Collections.<String>emptySet());
            for (DynamicObject record : records) {
                record.set(statusField, status);
            }
            SaveServiceHelper.save(records);
        }
    }

    /**
     * 单据ID是否在逗号分隔的ID串中，ID串为空时视为全部
     */
    private static boolean isListed(String ids, long billId) {
        // Spaces are removed before splitting and ids are compared as strings. So "12, 34" lists
        // 34, while "012" does not match 12.
        return StringUtils.isBlank(ids) || Arrays.asList(ids.replace(" ", "").split(",")).contains(String.valueOf(billId));
    }
}
