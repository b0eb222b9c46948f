/*
 * Checks that operations on a project-sales order keep its invoice plans in step with the bill. A
 * save or submit given the page cache replaces each entry's stored plan with the cached one.
 * Validators refuse bad rate totals, WBS mismatches, an unaudit while plans are unaudited, and
 * child pricing. Submit, unsubmit, audit, unaudit and delete carry over to the plans. Each test
 * resets the DataStore and stores two WBS records; the OpFixtures helpers build orders and plans,
 * run operations and reload results, and cache packs plans into the option an operation receives.
 */
package kd.mpscmm.msbd.expense.invoiceplan.opplugin;

import static kd.mpscmm.msbd.expense.opplugin.OpFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.mpscmm.msbd.expense.invoiceplan.constant.InvoicePlanDualPageConstant;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;

/**
 * 销售订单操作维护开票计划（InvoicePlanHandleOp 及其校验器）
 */
class InvoicePlanHandleOpTest {

    /**
     * WBS records W1 and W2, recreated before every test and handed to the order fixture, so bill
     * entries carry a WBS that plan rows either match or contradict.
     */
    private DynamicObject w1;
    private DynamicObject w2;

    @BeforeEach
    void setUp() {
        // Clears every stored record, so plans and bills from an earlier test cannot leak into the
        // counts and numbers of the next.
        DataStore.reset();
        w1 = stored("bd_wbs", "number", "W1");
        w2 = stored("bd_wbs", "number", "W2");
    }

    /** 页面缓存：分录ID → 序列化的开票计划 */
    private static OperateOption cache(DynamicObject... plans) {
        // Keyed by the plan's bizbillentryid as a string; two plans for the same entry collide,
        // and the later one wins because HashMap.put overwrites.
        Map<String, String> map = new HashMap<>();
        for (DynamicObject plan : plans) {
            map.put(plan.getString("bizbillentryid"), InvoicePlanViewHelper.serializePlan(plan));
        }
        OperateOption option = OperateOption.create();
        // The whole map travels as one JSON string under the shared option key, so one operation
        // can receive cached plans for several entries.
        option.setVariableValue(InvoicePlanDualPageConstant.OPTION_CACHE_KEY, SerializationUtils.toJsonString(map));
        return option;
    }

    @Test
    void saveReplacesStoredPlansWithTheCachedOnes() {
        // Business type 250 makes the order a project-sales bill; as the messages below show,
        // entry 0 is on W1 and entry 1 on W2.
        DynamicObject bill = order("sm_salorder", "250", w1, w2);
        // The plan arguments read as bill, entry index, status, then rate and WBS pairs; here that
        // is one 100% row on W1 for entry 0.
        DynamicObject old = save(plan(bill, 0, "A", 100, w1));
        // A save with no cache leaves the stored plan untouched.
        assertTrue(op("save", bill).isSuccess());
        assertNotNull(load(old));

        // The cache holds entry 0 in status B with rows 60, 40 and 0, and entry 1 with no rows.
        // After the save the old plan is gone, the zero-rate row is dropped so two rows remain,
        // entry 1 gets no plan, and status is reset to A. The billno SO1_1 joins the bill number
        // to the 1-based entry sequence.
        OperationResult result = op("save", bill, cache(plan(bill, 0, "B", 60, w1, 40, w1, 0, w1), plan(bill, 1, "A")));
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(load(old));
        DynamicObject[] plans = plans(bill);
        assertEquals(1, plans.length);
        assertEquals("SO1_1", plans[0].getString("billno"));
        assertEquals("SO1", plans[0].getString("bizbillno"));
        assertEquals("A", plans[0].getString("billstatus"));
        assertEquals("A", plans[0].getString("closestatus"));
        assertEquals(2, plans[0].getDynamicObjectCollection("invoiceplanentry").size());
    }

    @Test
    void saveRefusesBadCachedPlansAndKeepsTheStoredOnes() {
        DynamicObject bill = order("sm_salorder", "250", w1, w2);
        DynamicObject old = save(plan(bill, 0, "A", 100, w1));
        // Entry 0 totals 60 + 30 = 90%, and entry 1 puts W1 against an entry on W2. Both faults
        // come back in one message, one per line in entry order. The store still holds only the
        // old plan, so nothing is replaced when any cached plan fails.
        OperationResult result = op("save", bill, cache(plan(bill, 0, "A", 60, w1, 30, w1), plan(bill, 1, "A", 100, w1)));
        assertFalse(result.isSuccess());
        assertEquals("第1行物料明细对应的开票计划开票比例之和为90.00%，必须等于100%。\n"
                + "第2行物料明细对应的开票计划第1行WBS号与物料明细行WBS号不一致。", result.getMessage());
        assertArrayEquals(new DynamicObject[]{old}, plans(bill));
        // A submit with the cache saves the plans as submitted.
        assertTrue(op("submit", bill, cache(plan(bill, 0, "A", 100, w1))).isSuccess());
        // The cached plan is stored in the submitted status B rather than the A it had in the
        // cache.
        assertEquals("B", plans(bill)[0].getString("billstatus"));
    }

    @Test
    void billOperationsCarryToThePlans() {
        DynamicObject bill = order("sm_salorder", "250", w1, w2);
        DynamicObject p1 = save(plan(bill, 0, "A", 100, w1));
        // Traced status mapping for the plan: submit gives B, unsubmit A, audit C and unaudit A,
        // matching the bill.
        assertTrue(op("submit", bill).isSuccess());
        assertEquals("B", status(p1));
        assertTrue(op("unsubmit", bill).isSuccess());
        assertEquals("A", status(p1));
        // Returns the bill to B so the following audit starts from a submitted bill; its result is
        // not checked.
        op("submit", bill);
        assertTrue(op("audit", bill).isSuccess());
        assertEquals("C", status(p1));
        assertTrue(op("unaudit", bill).isSuccess());
        assertEquals("A", status(p1));
        assertEquals("A", status(bill));

        // A plan that fails its own audit fails the bill's audit; the store stays as it was.
        op("submit", bill);
        // The second plan sits on entry 1 with W2 in status B. The message names no plan, and p1
        // still being B shows that its audit was undone along with the bill's.
        DynamicObject p2 = save(plan(bill, 1, "B", 50, w2));
        OperationResult result = op("audit", bill);
        assertFalse(result.isSuccess());
        assertEquals("开票计划操作失败。", result.getMessage());
        assertEquals("B", status(bill));
        assertEquals("B", status(p1));

        // Delete removes the bill and every plan tied to it, including p2, which never reached
        // audit.
        assertTrue(op("delete", bill).isSuccess());
        assertNull(load(bill));
        assertNull(load(p2));
        assertEquals(0, plans(bill).length);
    }

    @Test
    void unauditPriceModelChangeOrdersAndOtherBizTypes() {
        DynamicObject bill = order("sm_salorder", "250", w1);
        save(plan(bill, 0, "B", 100, w1));
        save(fill(load(bill), "billstatus", "C"));
        // The plan is only in B while the bill is audited C, so unaudit is refused and the bill
        // keeps C.
        OperationResult result = op("unaudit", bill);
        assertEquals("存在非审核状态的开票计划行，不允许反审核。", result.getMessage());
        assertEquals("C", status(bill));

        DynamicObject child = fill(load(bill), "billstatus", "A");
        // Child pricing on an entry of a project-sales order makes a later save fail.
        child.getDynamicObjectCollection("billentry").get(0).set("pricemodel", "child");
        save(child);
        assertEquals("项目销售业务，只支持父项定价的套件销售业务。", op("save", bill).getMessage());

        DynamicObject change = order("sm_xssalorder", "250", w1);
        // A change order is also checked for child pricing. Once the second entry is removed, a
        // cached plan with a 10% row on the wrong WBS saves without complaint, and submit leaves
        // the stored plan in A rather than moving it to B.
        fill(change.getDynamicObjectCollection("billentry").addNew(), "pricemodel", "child");
        save(change);
        assertEquals("项目销售业务，只支持父项定价的套件销售业务。", op("save", change).getMessage());
        change.getDynamicObjectCollection("billentry").remove(1);
        save(change);
        DynamicObject changePlan = save(plan(change, 0, "A", 100, w1));
        assertTrue(op("save", change, cache(plan(change, 0, "A", 10, w2))).isSuccess());
        assertTrue(op("submit", change).isSuccess());
        assertEquals("A", status(changePlan));

        // Business type 210 is not project sales. Child pricing passes, the invalid cached plan is
        // not applied, and the stored plan stays the only one, in status A.
        DynamicObject other = order("sm_salorder", "210", w1);
        fill(other.getDynamicObjectCollection("billentry").get(0), "pricemodel", "child");
        save(other);
        DynamicObject otherPlan = save(plan(other, 0, "A", 100, w1));
        assertTrue(op("save", other, cache(plan(other, 0, "A", 10, w2))).isSuccess());
        assertTrue(op("submit", other).isSuccess());
        assertArrayEquals(new DynamicObject[]{otherPlan}, plans(other));
        assertEquals("A", status(otherPlan));
    }
}
