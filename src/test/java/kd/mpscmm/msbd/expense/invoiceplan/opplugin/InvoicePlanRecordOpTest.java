/*
 * Checks operations run directly on invoice plan records, and the guard the bizchange operation
 * puts on bills that have plans. Saving or submitting a plan replaces the stored plan for the same
 * bill entry and drops zero-rate rows, and needResetInvoiceDataEntityState reports whether the
 * plan was cleared. Rates must total 100%, and each row's WBS must match its entry. Plan unaudit
 * is refused while the bill's changestatus is B. Bizchange is refused while any plan is unaudited,
 * for orders and for contracts whose type points at business type 250.
 */
package kd.mpscmm.msbd.expense.invoiceplan.opplugin;

import static kd.mpscmm.msbd.expense.opplugin.OpFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 开票计划自身的操作（InvoicePlanRecordOp）与销售单据变更（SalProjectBizChangeOp）
 */
class InvoicePlanRecordOpTest {

    private DynamicObject w1;
    /**
     * A project-sales order of type 250 with one entry on W1, shared by every test.
     */
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        w1 = stored("bd_wbs", "number", "W1");
        bill = order("sm_salorder", "250", w1);
    }

    private static OperationResult run(String key, DynamicObject plan) {
        // Runs the operation on the plan entity with a null option, so no page cache is involved.
        return OperationServiceHelper.executeOperate(key, "msbd_invoiceplan", new DynamicObject[]{plan}, null);
    }

    @Test
    void saveAndSubmitReplaceThePlanOfTheBillEntry() {
        DynamicObject old = save(plan(bill, 0, "A", 100, w1));
        // Rows of 70, 0 and 30: the zero row is dropped and two remain, still summing to 100.
        DynamicObject plan = plan(bill, 0, "A", 70, w1, 0, w1, 30, w1);
        OperationResult result = run("submit", plan);
        assertTrue(result.isSuccess(), result.getMessage());
        // The flag is "false" because a plan was kept; compare the "true" further down, when the
        // save leaves nothing.
        assertEquals("false", result.getCustomData().get("needResetInvoiceDataEntityState"));
        assertNull(load(old));
        DynamicObject[] plans = plans(bill);
        // The submitted plan replaces the old one as the entry's only stored plan, in status B.
        assertArrayEquals(new DynamicObject[]{plan}, plans);
        assertEquals("B", plans[0].getString("billstatus"));
        assertEquals(2, plans[0].getDynamicObjectCollection("invoiceplanentry").size());
    }

    @Test
    void saveChecksRatesAndWbsAndClearsAnAllZeroPlan() {
        DynamicObject old = save(plan(bill, 0, "A", 100, w1));
        // Row 1 sits on W2 against an entry on W1, and the rates give 60 + 30 = 90%. Both errors
        // come back, worded for the plan rather than the bill lines, and the old plan survives.
        OperationResult result = run("save", plan(bill, 0, "A", 60, stored("bd_wbs", "number", "W2"), 30, w1));
        assertFalse(result.isSuccess());
        assertEquals("开票计划分录的开票比例之和（90.00%）必须等于100%，请检查并调整。\n"
                + "开票计划第1行WBS号与物料明细行WBS号不一致，请检查并修正。", result.getMessage());
        assertNotNull(load(old));

        // A plan with no rows is accepted, the stored plan is removed, and the flag turns "true".
        result = run("save", plan(bill, 0, "A"));
        assertTrue(result.isSuccess());
        assertEquals("true", result.getCustomData().get("needResetInvoiceDataEntityState"));
        assertEquals(0, plans(bill).length);
    }

    @Test
    void unauditRefusedWhileTheBillIsChanging() {
        DynamicObject plan = save(plan(bill, 0, "C", 100, w1));
        // With changestatus B on the bill, plan unaudit is refused and the plan stays C until
        // changestatus is set back to A.
        save(fill(load(bill), "changestatus", "B"));
        OperationResult result = op("unaudit", plan);
        assertEquals("单据变更中，不允许操作开票计划。", result.getMessage());
        assertEquals("C", status(plan));
        save(fill(load(bill), "changestatus", "A"));
        assertTrue(op("unaudit", plan).isSuccess());
        assertEquals("A", status(plan));
    }

    @Test
    void bizChangeRefusedWhileAPlanIsNotAudited() {
        DynamicObject plan = save(plan(bill, 0, "B", 100, w1));
        // The plan is only submitted (B), so the bill may not enter change.
        assertEquals("存在未审核的开票计划，不允许变更。", op("bizchange", bill).getMessage());
        // In a batch only the bill with such a plan is refused.
        DynamicObject other = order("sm_salorder", "250", w1);
        // The bills go in as primary-key values, and success is read from getSuccessPkIds, which
        // lists only the other bill's key.
        OperationResult batch = OperationServiceHelper.executeOperate("bizchange", "sm_salorder",
                new Object[]{bill.getPkValue(), other.getPkValue()}, null);
        assertEquals(java.util.Collections.singletonList(other.getPkValue()), batch.getSuccessPkIds());
        save(fill(plan, "billstatus", "C"));
        assertTrue(op("bizchange", bill).isSuccess());
    }

    @Test
    void contractsReachProjectSalesThroughTheirType() {
        // The contract holds no business type itself; its type XMXS refers to business type 250.
        // Submit and audit on the contract carry to the plan, and bizchange opens only once the
        // plan is audited.
        DynamicObject type = stored("conm_type", "number", "XMXS", "biztype", stored("bd_biztype", "number", "250"));
        DynamicObject contract = fill(BusinessDataServiceHelper.newDynamicObject("conm_salcontract", true, null),
                "billno", "SC1", "type", type);
        fill(contract.getDynamicObjectCollection("billentry").addNew(), "wbs", w1);
        DynamicObject plan = save(plan(save(contract), 0, "A", 100, w1));
        assertTrue(op("submit", contract).isSuccess());
        assertEquals("B", status(plan));
        assertEquals("存在未审核的开票计划，不允许变更。", op("bizchange", contract).getMessage());
        assertTrue(op("audit", contract).isSuccess());
        assertEquals("C", status(plan));
        assertTrue(op("bizchange", contract).isSuccess());
    }
}
