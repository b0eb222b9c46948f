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
        DataStore.reset();
    }

    private static OperationResult run(String opKey, DynamicObject plan) {
        return OperationServiceHelper.executeOperate(opKey, "msbd_invoiceplan",
                new Object[]{plan.getPkValue()}, OperateOption.create());
    }

    @Test
    void unauditRefusedOncePushedToReceivable() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder", true, null);
        order.set("billstatus", "C");
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", 1);
        row.set("amountandtax", 100);
        SaveServiceHelper.save(new DynamicObject[]{order});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        plan.set("billstatus", "C");
        plan.set("bizbillentity", "sm_salorder");
        plan.set("bizbillentry", "billentry");
        plan.set("bizbillid", order.getPkValue());
        plan.set("bizbillentryid", row.getPkValue());
        plan.set("bizbillentryseq", 1);
        DynamicObject line = plan.getDynamicObjectCollection("invoiceplanentry").addNew();
        line.set("invoicerate", 100);
        line.set("invoiceamount", 100);
        SaveServiceHelper.save(new DynamicObject[]{plan});

        OperationResult before = run("unaudit", plan);
        assertTrue(before.isSuccess(), before.getMessage());
        assertTrue(run("audit", plan).isSuccess());

        ConvertHost.push(ConvertRule.load("sm_salorder", "ar_finarbill"), new Object[]{order.getPkValue()});

        OperationResult after = run("unaudit", plan);
        assertFalse(after.isSuccess());
        assertTrue(after.getMessage().contains("开票计划已经生成财务应收，不允许反审核。"), after.getMessage());
        assertEquals("C", DataStore.get("msbd_invoiceplan", plan.getPkValue()).getString("billstatus"));
    }
}
