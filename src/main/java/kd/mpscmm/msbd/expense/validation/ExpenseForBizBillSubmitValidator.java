/*
 * Acts only on submit with the expense switch on. For the bills being submitted, it loads the
 * records of every mapped expense entity and sorts bill ids into three sets. These are bills with
 * an audited record, bills with any other record, and bills where a calc field differs from the
 * bill's current business value. Bills with an audited record get an error and are removed from
 * the other two sets before those are joined into the option variables.
 */
package kd.mpscmm.msbd.expense.validation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

/**
 * 说明：业务单据提交时的费用记录校验
 * 1.存在已审核的费用记录不允许提交
 * 2.有费用记录的单据ID写入选项变量 synStatusBillIds，映射值与单据不一致的写入 needReCal（逗号分隔）
 */
public class ExpenseForBizBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"submit".equals(getOperateKey()) || !ExpenseBillHelper.getExpenseScmParam()) {
            return;
        }
        String entityName = getEntityKey();
        MainEntityType bizType = EntityMetadataCache.getDataEntityType(entityName);
        // The key set also serves as the bill-id filter for the record query.
        Map<Long, ExtendedDataEntity> billMap = new HashMap<>(8);
        for (ExtendedDataEntity data : getDataEntities()) {
            billMap.put(data.getDataEntity().getLong("id"), data);
        }
        Set<Long> auditedIds = new LinkedHashSet<>();
        Set<Long> synStatusIds = new LinkedHashSet<>();
        Set<Long> needReCalIds = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, String>> mapping : ExpenseBillHelper.getReCalMapping(entityName).entrySet()) {
            for (DynamicObject record : ExpenseBillHelper.loadExpsRecords(mapping.getKey(), entityName, billMap.keySet(),
                    mapping.getValue().keySet())) {
                Long billId = record.getLong("bizbillid");
                // An audited record skips comparison for that record only. Other records of the
                // same bill still feed both sets, which is why the loop below removes the bill
                // from them.
                if (BillStatusEnum.AUDIT.getValue().equals(record.getString("billstatus"))) {
                    auditedIds.add(billId);
                    continue;
                }
                synStatusIds.add(billId);
                // The lookup always finds the bill, because records were loaded by these bill ids.
                DynamicObject bill = billMap.get(billId).getDataEntity();
                for (Map.Entry<String, String> field : mapping.getValue().entrySet()) {
                    Object bizValue = ExpenseBillHelper.getBizFieldValue(bizType, bill, field.getValue(),
                            record.getLong("bizbillentryid"));
                    // One differing field is enough to list the bill for recalculation.
                    if (!isSame(record.get(field.getKey()), bizValue)) {
                        needReCalIds.add(billId);
                    }
                }
            }
        }
        for (Long billId : auditedIds) {
            addErrorMessage(billMap.get(billId), ResManager.loadKDString("存在已审核的费用记录，不允许提交。",
                    "ExpenseForBizBillSubmitValidator_0", "mpscmm-msbd-expense"));
            synStatusIds.remove(billId);
            needReCalIds.remove(billId);
        }
        // Ids are joined without spaces, e.g. "101,102"; an empty set gives an empty string.
        getOption().setVariableValue("synStatusBillIds", join(synStatusIds));
        getOption().setVariableValue("needReCal", join(needReCalIds));
    }

    /**
     * 值是否一致：数值按大小比较，基础资料按主键比较
     */
    private static boolean isSame(Object a, Object b) {
        // BigDecimals compare by value, so 1.0 matches 1.00. Reference data matches on primary
        // key, so two loaded copies of one record are equal.
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        // Anything else, a BigDecimal against another number type included, falls back to equals;
        // two nulls are equal.
        return Objects.equals(a, b);
    }

    private static String join(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }
}
