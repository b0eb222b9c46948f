/*
 * Checks the plan's rules that need no form. One splits an amount by rate and puts the rounding
 * remainder on the tail row. Others check that rates stay within 100, fall back when a currency
 * has no precision, and serialize plans into the page cache and back. Records are built in memory
 * and saved only where a reference must be found again. BigDecimal.equals compares scale, so the
 * expected lists also fix the scale each rule yields.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 开票计划金额、占比、精度与缓存序列化规则
 */
class InvoicePlanViewHelperRulesTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * A null string becomes a null amount or rate, and every call rounds to 2 places.
     */
    private static List<BigDecimal> amounts(String amountAndTax, String... rates) {
        List<BigDecimal> rateList = new java.util.ArrayList<>();
        for (String rate : rates) {
            rateList.add(rate == null ? null : new BigDecimal(rate));
        }
        return InvoicePlanViewHelper.calcInvoiceAmountsWithTailAdjustment(
                amountAndTax == null ? null : new BigDecimal(amountAndTax), rateList, 2);
    }

    private static List<BigDecimal> decimals(String... values) {
        BigDecimal[] list = new BigDecimal[values.length];
        for (int i = 0; i < values.length; i++) {
            list[i] = new BigDecimal(values[i]);
        }
        return Arrays.asList(list);
    }

    /**
     * Worked: 10.00 × 33.33% = 3.333, rounded to 3.33 for the first two rows, and the last row
     * takes 10.00 − 6.66 = 3.34. With null, 33.3, 66.7 and 0, the null and zero rows give an
     * unscaled 0 and the others give 3.33 and 10.00 − 3.33 = 6.67. At 66.66% in total no tail is
     * applied. A null amount gives 0.00 at scale 2 in each row.
     */
    @Test
    void tailAdjustment() {
        // The last non-zero row takes the rest, so the rows sum to the amount.
        assertEquals(decimals("3.33", "3.33", "3.34"), amounts("10.00", "33.33", "33.33", "33.34"));
        // Zero and null rows get 0; the tail row is the last non-zero one.
        assertEquals(decimals("0", "3.33", "6.67", "0"), amounts("10.00", null, "33.3", "66.7", "0"));
        // Below 100 % every row is rounded on its own.
        assertEquals(decimals("3.33", "3.33"), amounts("10.00", "33.33", "33.33"));
        // A full allocation in row 0 alone is rounded too.
        assertEquals(decimals("10.00"), amounts("10", "100"));
        // A missing amount counts as zero; no rates give no amounts.
        assertEquals(decimals("0.00", "0.00"), amounts(null, "40", "60"));
        // Amount 10 with no rates yields an empty list, not null.
        assertTrue(amounts("10").isEmpty());
    }

    /**
     * Traced: replacing row 1's 50 with 70 gives 40 + 70 = 110, which is returned because it
     * exceeds 100 (compared by value). Putting 10 on the null row gives exactly 100, so null comes
     * back. Index 5 matches no row, so the sum stays 90 and null comes back.
     */
    @Test
    void rateSumOverTheMaximum() {
        // Rows of 40, 50 and null; the null rate counts as zero in the sum.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("invoiceplanentry");
        rows.addNew().set("invoicerate", 40);
        rows.addNew().set("invoicerate", 50);
        rows.addNew().set("invoicerate", null);
        // The changed row counts with its new rate.
        assertEquals(0, new BigDecimal("110").compareTo(InvoicePlanViewHelper.validateRateSum(rows, new BigDecimal("70"), 1)));
        // Exactly 100 passes.
        assertNull(InvoicePlanViewHelper.validateRateSum(rows, new BigDecimal("10"), 2));
        // A row index outside the rows leaves the new rate out.
        assertNull(InvoicePlanViewHelper.validateRateSum(rows, new BigDecimal("70"), 5));
    }

    @Test
    void currencyPrecision() {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency", true, null);
        currency.set("amtprecision", 4);
        // Precision 4 is used as set; 0 and a null currency both fall back to 2.
        assertEquals(4, InvoicePlanViewHelper.getCurrencyPrecision(currency, "amtprecision"));
        currency.set("amtprecision", 0);
        assertEquals(2, InvoicePlanViewHelper.getCurrencyPrecision(currency, "amtprecision"));
        assertEquals(2, InvoicePlanViewHelper.getCurrencyPrecision(null, "amtprecision"));
    }

    @Test
    void planSurvivesTheCacheRoundTrip() {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency", true, null);
        currency.set("number", "CNY");
        currency.set("amtprecision", 2);
        SaveServiceHelper.save(new DynamicObject[]{currency});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        // Fixed ids, an entity given as a string, a currency pk and a date, so each kind of value
        // can be seen coming back.
        plan.set("id", 7L);
        plan.set("billno", "SO-1_1");
        plan.set("bizbillentity", "sm_salorder");
        plan.set("bizbillentryid", 11L);
        plan.set("currency", currency.getPkValue());
        plan.set("createtime", new Date(1000L));
        DynamicObject row = plan.getDynamicObjectCollection("invoiceplanentry").addNew();
        row.set("id", 8L);
        row.set("invoicerate", new BigDecimal("40.50"));
        row.set("islocked", true);

        // The map key is the Long entry id; after parsing, the key is the string "11".
        String cache = InvoicePlanViewHelper.buildAllCache(Collections.singletonMap(11L, plan));
        // The currency number still comes back after the store is cleared, so it is carried in the
        // cache string itself.
        DataStore.reset();
        Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cache);
        DynamicObject copy = InvoicePlanViewHelper.deserializePlan(cacheMap.get("11"), InvoicePlanViewHelper.getPlanEntityType());

        assertEquals(7L, copy.getPkValue());
        assertEquals("SO-1_1", copy.getString("billno"));
        // The entity, set as a plain string, comes back as a record with that number.
        assertEquals("sm_salorder", copy.getDynamicObject("bizbillentity").getString("number"));
        assertEquals(11L, copy.getLong("bizbillentryid"));
        assertEquals("CNY", copy.getDynamicObject("currency").getString("number"));
        assertEquals(new Date(1000L), copy.getDate("createtime"));
        DynamicObject copyRow = copy.getDynamicObjectCollection("invoiceplanentry").get(0);
        assertEquals(8L, copyRow.getPkValue());
        assertEquals(new BigDecimal("40.50"), copyRow.getBigDecimal("invoicerate"));
        // Decimal scale and booleans survive the round trip, and parseCacheMap of null gives an
        // empty map.
        assertTrue(copyRow.getBoolean("islocked"));
        assertTrue(InvoicePlanViewHelper.parseCacheMap(null).isEmpty());
    }
}
