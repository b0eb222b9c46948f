/*
 * Registers the validators for invoice plan operations and, after a save or submit transaction,
 * rewrites the stored plans with a delete-then-insert. endOperationTransaction collects the source
 * bill entry id of each incoming plan and strips plan rows whose invoice rate is null or zero. It
 * then deletes every msbd_invoiceplan record tied to those entry ids and saves the remaining plans
 * as new records. The result goes back through the operation result's custom data, so the form
 * knows whether any plan was kept.
 */
package kd.mpscmm.msbd.expense.invoiceplan.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.expense.invoiceplan.validation.InvoicePlanSubmitValidator;
import kd.mpscmm.msbd.expense.invoiceplan.validation.InvoicePlanUnAuditChangeStatusValidator;
import kd.mpscmm.msbd.expense.invoiceplan.validation.InvoicePlanUnAuditValidator;

/**
 * 开票计划提交/保存操作插件。
 * <p>校验由 InvoicePlanSubmitValidator 承担（addValidator）。
 * <p>在endOperationTransaction中：
 * <p>1. 按源单分录ID删除旧开票计划数据，再保存当前数据 2. 通过customData告知前端是否需要重置数据状态
 */
public class InvoicePlanRecordOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(InvoicePlanRecordOp.class);
    private static final String OPERATION_TYPE_SUBMIT = "submit";
    private static final String OPERATION_TYPE_SAVE = "save";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvoicePlanSubmitValidator());
        // The submit validator is added for every operation that reaches this plugin; the two
        // unaudit validators are added only when the operation key is exactly unaudit.
        if ("unaudit".equals(operateMeta.get("key"))) {
            e.addValidator(new InvoicePlanUnAuditValidator());
            e.addValidator(new InvoicePlanUnAuditChangeStatusValidator());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 只处理保存/提交操作
        if (!OPERATION_TYPE_SUBMIT.equalsIgnoreCase(operationKey)
                && !OPERATION_TYPE_SAVE.equalsIgnoreCase(operationKey)) {
            // The key comparison ignores case, so keys such as SAVE or Submit also continue past
            // this point.
            return;
        }
        // 单据状态：提交为 B，保存为 A
        String billStatus = OPERATION_TYPE_SUBMIT.equalsIgnoreCase(operationKey) ? "B" : "A";
        // 组装要保存的开票计划数据
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 先删后增，收集源单分录ID用于删除旧数据
        Set<Long> entryIds = new HashSet<>(8);
        List<DynamicObject> savePlans = new ArrayList<>(dataEntities.length);
        for (DynamicObject plan : dataEntities) {
            log.info("[RecordOp] 保存诊断: bizbillentryid={}, bizbillid={}, bizbillentity={}, bizbillentry={}, billno={}, bizbillentryseq={}",
                    plan.get("bizbillentryid"), plan.get("bizbillid"), plan.get("bizbillentity"),
                    plan.get("bizbillentry"), plan.get("bizbillno"), plan.get("bizbillentryseq"));
            // 收集源单分录ID用于删除旧数据
            long entryId = plan.getLong("bizbillentryid");
            // The id is collected before the rate filtering below, so a plan that ends up with no
            // rows still has its old stored plan deleted; entries without a positive id are never
            // part of the delete.
            if (entryId > 0) {
                entryIds.add(entryId);
            }
            // 过滤掉开票比例为空或0的记录
            DynamicObjectCollection collection = plan.getDynamicObjectCollection("invoiceplanentry");
            // Walking backwards keeps the indices valid while rows are removed: rates [0, 5, null]
            // drop index 2, keep index 1, drop index 0, and leave one row.
            for (int i = collection.size() - 1; i >= 0; i--) {
                DynamicObject row = collection.get(i);
                BigDecimal invoiceRate = row.getBigDecimal("invoicerate");
                if (invoiceRate == null || BigDecimal.ZERO.compareTo(invoiceRate) == 0) {
                    collection.remove(i);
                }
            }
            // 开票比例全部为空，暂不生成
            if (collection.isEmpty()) {
                // The entry id is already in entryIds, so the stored plan for this entry is
                // deleted and nothing replaces it.
                continue;
            }
            // 标记为新增数据，按新数据保存
            markAsNew(plan);
            plan.set("billstatus", billStatus);
            plan.set("createtime", new Date());
            for (DynamicObject row : collection) {
                markAsNew(row);
            }
            savePlans.add(plan);
        }
        // 删除已有开票计划数据
        if (!entryIds.isEmpty()) {
            // One filter covering all collected ids removes the old plans in a single call; it
            // runs before the save so the freshly saved records, which carry the same
            // bizbillentryid, are not caught by it.
            QFilter[] qFilters = new QFilter[]{new QFilter("bizbillentryid", "in", entryIds)};
            int deleteRowCount = DeleteServiceHelper.delete("msbd_invoiceplan",
                    qFilters, entryIds.size());
            log.info("InvoicePlanRecordOp delete by bizbillentryid, entryIds={}, deleteRowCount={}",
                    entryIds, deleteRowCount);
        }
        // 新增开票计划数据到db
        SaveServiceHelper.save(savePlans.toArray(new DynamicObject[0]));
        // 传输结果给前端处理
        Map<String, String> customData = operationResult.getCustomData();
        if (customData == null) {
            customData = new HashMap<>(8);
            operationResult.setCustomData(customData);
        }
        // 没有可保存的开票计划时，通知前端重置开票数据状态
        boolean needResetInvoiceDataEntityState = savePlans.isEmpty();
        customData.put("needResetInvoiceDataEntityState", String.valueOf(needResetInvoiceDataEntityState));
    }

    /**
     * 将数据包标记为新增的脏数据，使保存时按新数据插入
     *
     * @param entity 单据数据包
     */
    private static void markAsNew(DynamicObject entity) {
        // Clearing the primary key snapshot and setting fromDatabase to false stop the save from
        // treating the object as an existing record, while bizChanged and dirty make its fields
        // count as changed so they are written.
        entity.getDataEntityState().setPkSnapshotSet(null);
        entity.getDataEntityState().setBizChanged(true);
        entity.getDataEntityState().setFromDatabase(false);
        entity.getDataEntityState().setDirty(true);
    }

}
