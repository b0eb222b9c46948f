/*
 * Checks that an audited invoice plan can be unaudited until its sales-order row has been pushed
 * to a financial receivable bill (ar_finarbill), and is refused after that. The test saves a
 * two-row audited order and one audited plan per row. It runs unaudit and then audit by primary
 * key through OperationServiceHelper, and pushes the whole order with the sm_salorder to
 * ar_finarbill convert rule. It then expects both plans to be refused with the "already generated
 * a financial receivable" message and to keep status C in DataStore.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.ConvertRule;
import kd.bos.entity.botp.runtime.ConvertHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 开票计划反审核：源单分录已下推财务应收单时不允许
 */
class InvoicePlanUnAuditValidatorTest {

    @BeforeEach
    void reset() {
        // Runs before each test so that DataStore lookups see only the records this test saves.
        DataStore.reset();
    }

    /**
     * Runs the operation on msbd_invoiceplan for this one plan's primary key, with a new option;
     * the result carries success and the joined message.
     */
    private static OperationResult run(String opKey, DynamicObject plan) {
        return OperationServiceHelper.executeOperate(opKey, "msbd_invoiceplan",
                new Object[]{plan.getPkValue()}, OperateOption.create());
    }

    /** 已审核的开票计划，每个比例一行，金额为 100 的比例 */
    private static DynamicObject plan(DynamicObject order, int seq, int... rates) {
        // seq is 1-based here, so seq 1 reads entry index 0.
        DynamicObject row = order.getDynamicObjectCollection("billentry").get(seq - 1);
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        // C is the audited status that unaudit starts from and that a refused unaudit must leave
        // unchanged.
        plan.set("billstatus", "C");
        plan.set("bizbillentity", "sm_salorder");
        plan.set("bizbillentry", "billentry");
        plan.set("bizbillid", order.getPkValue());
        plan.set("bizbillentryid", row.getPkValue());
        plan.set("bizbillentryseq", seq);
        // Adds one plan line per rate, with an amount equal to the rate; against a row amount of
        // 100, rates 10 and 90 give amounts 10 and 90.
        for (int rate : rates) {
            DynamicObject line = plan.getDynamicObjectCollection("invoiceplanentry").addNew();
            line.set("invoicerate", rate);
            line.set("invoiceamount", rate);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    @Test
    void unauditRefusedOncePushedToReceivable() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder", true, null);
        order.set("billstatus", "C");
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits", true, null);
        unit.set("precision", 0);
        SaveServiceHelper.save(new DynamicObject[]{unit});
        for (int i = 0; i < 2; i++) {
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            row.set("qty", 1);
            row.set("amountandtax", 100);
            // Only the second row (i == 1) gets the precision-0 unit; the first row has no unit.
            row.set("unit", i == 1 ? unit : null);
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        DynamicObject plan = plan(order, 1, 100);
        // 10 % of one unit at precision 0 is no quantity: the split skips it and keeps only a copy of the row.
        DynamicObject skipped = plan(order, 2, 10, 90);

        // Before the push the unaudit must succeed; the message is shown if it fails.
        OperationResult before = run("unaudit", plan);
        assertTrue(before.isSuccess(), before.getMessage());
        // The plan is audited again so that the later unaudit meets a plan in status C.
        assertTrue(run("audit", plan).isSuccess());

        ConvertHost.push(ConvertRule.load("sm_salorder", "ar_finarbill"), new Object[]{order.getPkValue()});

        // Both plans must be refused, including the one whose split produced no quantity.
        for (DynamicObject pushed : new DynamicObject[]{plan, skipped}) {
            OperationResult after = run("unaudit", pushed);
            assertFalse(after.isSuccess());
            assertTrue(after.getMessage().contains("开票计划已经生成财务应收，不允许反审核。"), after.getMessage());
            // A refused unaudit must leave the stored status at C.
            assertEquals("C", DataStore.get("msbd_invoiceplan", pushed.getPkValue()).getString("billstatus"));
        }
    }
}
