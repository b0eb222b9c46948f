/*
 * Checks how sales-order operations keep their trading-tax expense records in step. Submit copies
 * tax fields from the order into the record through the config's recalculation mappings, and each
 * operation sets the record's status. Two validators refuse submit and unaudit when a record is in
 * the wrong status. The system properties expensescmparam and recalasyn switch the handling. setUp
 * saves an enabled config for sm_salorder, an order with tax 13, and a record holding 1 and 2, so
 * a recalculation is visible; clearSettings removes both properties so that one test's settings do
 * not leak into the next.
 */
package kd.mpscmm.msbd.expense.opplugin;

import static kd.mpscmm.msbd.expense.opplugin.OpFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

/**
 * 业务单据操作对费用记录（交易税金记录）的处理：ExpenseForBizBillOp 及其两个校验器
 */
class ExpenseForBizBillOpTest {

    private DynamicObject config;
    private DynamicObject bill;
    private DynamicObject record;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        // The config has a taxamount field row and a taxamount-to-taxamount mapping; the next line
        // adds a totaltaxamount mapping so both record fields get recalculated.
        config = RefConfigSaveOpTest.config("sm_salorder", "msbd_tradingtaxrecord", true, true);
        fill(config.getDynamicObjectCollection("refentity").get(0).getDynamicObjectCollection("recalentity").addNew(),
                "calfield", "totaltaxamount", "bizfield", "totaltaxamount");
        save(config);
        // bill(13) gives entry tax 13 and header tax 26, unlike the record's 1 and 2.
        bill = bill(13);
        record = record(bill);
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("expensescmparam");
        System.clearProperty("recalasyn");
    }

    /** 非项目销售的订单：分录税额 tax，表头税额 2 * tax */
    private static DynamicObject bill(int tax) {
        // The cast makes the varargs one null WBS rather than a null array, so the order gets
        // exactly one entry row.
        DynamicObject bill = order("sm_salorder", null, (DynamicObject) null);
        fill(bill.getDynamicObjectCollection("billentry").get(0), "taxamount", tax);
        return save(fill(bill, "totaltaxamount", 2 * tax));
    }

    private static DynamicObject record(DynamicObject bill) {
        // The record is tied to the order's id and its first entry's id, which is how the
        // operations find it.
        return stored("msbd_tradingtaxrecord", "bizbillentity", "sm_salorder", "bizbillid", bill.getPkValue(),
                "bizbillentryid", bill.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                "taxamount", 1, "totaltaxamount", 2);
    }

    private static BigDecimal tax(DynamicObject record, String field) {
        // stripTrailingZeros is needed because BigDecimal.equals compares scale, so 13.00 would
        // not equal 13.
        return load(record).getBigDecimal(field).stripTrailingZeros();
    }

    @Test
    void submitRecalculatesAndTheOperationsCarryTheStatus() {
        // Status path traced by the following lines: submit gives B, unsubmit gives A, audit gives
        // C, unaudit gives A, and delete removes the record.
        assertTrue(op("submit", bill).isSuccess());
        assertEquals(new BigDecimal("13"), tax(record, "taxamount"));
        assertEquals(new BigDecimal("26"), tax(record, "totaltaxamount"));
        assertEquals("B", status(record));
        assertTrue(op("unsubmit", bill).isSuccess());
        assertEquals("A", status(record));
        op("submit", bill);
        assertTrue(op("audit", bill).isSuccess());
        assertEquals("C", status(record));
        assertTrue(op("unaudit", bill).isSuccess());
        assertEquals("A", status(record));
        assertTrue(op("delete", bill).isSuccess());
        assertNull(load(record));

        // With asynchronous recalculation switched on, the recalculated tax 5 and status B are
        // still expected by the time submit returns.
        System.setProperty("recalasyn", "true");
        DynamicObject other = bill(5);
        DynamicObject otherRecord = record(other);
        assertTrue(op("submit", other).isSuccess());
        assertEquals(new BigDecimal("5"), tax(otherRecord, "taxamount"));
        assertEquals("B", status(otherRecord));
    }

    @Test
    void validatorsRefuseAndNameTheBillsToUpdate() {
        // An audited record blocks submit, and the order stays at A.
        save(fill(record, "billstatus", "C"));
        assertEquals("存在已审核的费用记录，不允许提交。", op("submit", bill).getMessage());
        assertEquals("A", status(bill));
        save(fill(record, "billstatus", "B"));
        // The order is set to C directly while its record is B, so unaudit meets a record that is
        // not audited.
        save(fill(load(bill), "billstatus", "C"));
        assertEquals("存在非审核状态的费用记录，不允许反审核。", op("unaudit", bill).getMessage());

        DynamicObject same = bill(1);
        // The record of same already holds 1 and 2, equal to bill(1), so only other (7 and 14)
        // needs recalculation.
        DynamicObject sameRecord = save(fill(record(same), "totaltaxamount", 2));
        DynamicObject other = bill(7);
        record(other);
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate("submit", "sm_salorder",
                new Object[]{same.getPkValue(), other.getPkValue()}, option);
        assertTrue(result.isSuccess());
        // synStatusBillIds lists every submitted order in call order, while needReCal holds only
        // the order whose record values differ.
        assertEquals(same.getPkValue() + "," + other.getPkValue(), option.getVariableValue("synStatusBillIds"));
        assertEquals(String.valueOf(other.getPkValue()), option.getVariableValue("needReCal"));
        assertEquals("B", status(sameRecord));
    }

    @Test
    void settingsAndFieldsOfTheMapping() {
        // With no properties set, the expense parameter defaults to on and asynchronous
        // recalculation to off.
        assertTrue(ExpenseBillHelper.getExpenseScmParam());
        assertFalse(ExpenseBillHelper.getReCalAsyn());
        // A mapping row with an empty bizfield adds no field to the selected list.
        fill(config.getDynamicObjectCollection("refentity").get(0).getDynamicObjectCollection("recalentity").addNew(),
                "calfield", "taxrateid", "bizfield", "");
        assertEquals(Arrays.asList("taxamount", "totaltaxamount"), ExpenseBillHelper.getSelPropsLst("sm_salorder"));
        // A disabled config yields an empty field list.
        save(fill(config, "enable", false));
        assertEquals(0, ExpenseBillHelper.getSelPropsLst("sm_salorder").size());
    }

    @Test
    void parameterOffTouchesNothing() {
        // With the parameter off, submit neither refuses the audited record nor recalculates it,
        // and delete leaves the record stored.
        System.setProperty("expensescmparam", "false");
        save(fill(record, "billstatus", "C"));
        assertTrue(op("submit", bill).isSuccess());
        assertEquals(BigDecimal.ONE, tax(record, "taxamount"));
        assertEquals("C", status(record));
        assertTrue(op("delete", bill).isSuccess());
        assertNotNull(load(record));
    }

    @Test
    void anExceptionInTheExpenseServiceFailsTheOperation() {
        // A stored tax rate T13 and a second config for conm_salcontract referring to bd_taxrate
        // are the setup under which the expense handling fails, so delete must fail with "expense
        // handling exception" and delete nothing.
        stored("bd_taxrate", "number", "T13");
        save(RefConfigSaveOpTest.config("conm_salcontract", "bd_taxrate", true, false));
        OperationResult result = op("delete", bill);
        assertFalse(result.isSuccess());
        assertEquals("费用处理异常。", result.getMessage());
        assertNotNull(load(bill));
        assertNotNull(load(record));
    }
}
