/*
 * Pushes sales orders and sales contracts to receivable bills through ConvertHost and checks how
 * the conversion splits each source row by its invoice plans. seed stores business type 250 with a
 * default line type. source and plan save the source bill and plans linked by entry id, and push
 * runs the conversion rule and returns the first target bill. col and bySeq turn target rows into
 * comparable text in seq order. The cases cover splitting with quantity rounding, header and
 * local-currency totals, the rebuilt collection plan, the error when no usable plan exists, and
 * contract joined quantities.
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.ConvertRule;
import kd.bos.entity.botp.runtime.ConvertHost;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售单据下推财务应收单：按开票计划拆分分录、重算表头、重建收款计划
 */
class SaleBillToFinArAfterConvertPluginTest {

    private DynamicObject lineType;
    private DynamicObject bizType;

    @BeforeEach
    void seed() {
        DataStore.reset();
        // Pushed rows are expected to take this line type, marked default on business type 250.
        lineType = save("bd_linetype", "number", "L1");
        bizType = BusinessDataServiceHelper.newDynamicObject("bd_biztype", true, null);
        bizType.set("number", "250");
        DynamicObject row = bizType.getDynamicObjectCollection("linetypeentry").addNew();
        row.set("linetypeid", lineType);
        row.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{bizType});
    }

    /**
     * Same pair convention as the handle tests: an odd count or a non-String key throws.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 源单：每行 {数量, 基本数量, 价税合计, 已关联应收数量, 已关联应收基本数量}，单位可空 */
    private static DynamicObject source(String entity, DynamicObject unit, DynamicObject baseUnit, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        bill.set("billstatus", "C");
        // This rate drives every local amount below, for example 450 × 0.12345 = 55.5525, shown as
        // 55.55.
        bill.set("exchangerate", "0.12345");
        // A sales order keeps its joined base quantity in basearjoinqty and a contract in
        // arjoinbaseqty, so each source writes the field its entity uses.
        String baseJoined = "sm_salorder".equals(entity) ? "basearjoinqty" : "arjoinbaseqty";
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("unit", unit);
            row.set("baseunit", baseUnit);
            row.set("qty", values[0]);
            row.set("baseqty", values[1]);
            row.set("amountandtax", values[2]);
            row.set("arjoinqty", values[3]);
            row.set(baseJoined, values[4]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** 开票计划：每行 {计划开票金额, 已关联金额, 是否锁定, 开票日期} */
    private static void plan(DynamicObject srcRow, String status, Object[]... lines) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        plan.set("billstatus", status);
        plan.set("bizbillentryid", srcRow.getPkValue());
        for (Object[] line : lines) {
            DynamicObject row = plan.getDynamicObjectCollection("invoiceplanentry").addNew();
            row.set("invoiceamount", line[0]);
            row.set("arjoinamount", line[1]);
            row.set("islocked", line[2]);
            // Date.valueOf needs the yyyy-mm-dd form and throws IllegalArgumentException
            // otherwise.
            row.set("invoicedate", Date.valueOf((String) line[3]));
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    private static DynamicObject push(String entity, DynamicObject bill) {
        // Only the first target bill is returned; an empty result throws.
        return ConvertHost.push(ConvertRule.load(entity, "ar_finarbill"), new Object[]{bill.getPkValue()}).get(0);
    }

    private static String col(List<DynamicObject> rows, String field) {
        // A null field throws here; values print like "[100, 150]" after trailing zeros are
        // stripped.
        return rows.stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString();
    }

    private static List<DynamicObject> bySeq(List<DynamicObject> rows) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // Sorts a copy by seq, so assertions follow row order and the input list is left as it
        // was.
        sorted.sort(Comparator.comparingInt(r -> r.getInt("seq")));
        return sorted;
    }

    @Test
    void pushSplitsEachRowByItsPlans() {
        // Quantities round to precision 2 of this unit, and base quantities to precision 0 of the
        // gram unit.
        DynamicObject pcs = save("bd_measureunits", "precision", 2, "precisionaccount", 3);
        DynamicObject gram = save("bd_measureunits", "precision", 0);
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject order = source("sm_salorder", pcs, gram,
                new Object[]{10, 1000, 300, 0, 0}, new Object[]{4, 400, 400, 1, 100}, new Object[]{5, 500, 500, 0, 0});
        order.set("biztype", bizType);
        order.set("settlecurrency", cny);
        order.set("currency", cny);
        SaveServiceHelper.save(new DynamicObject[]{order});
        List<DynamicObject> srcRows = order.getDynamicObjectCollection("billentry");
        plan(srcRows.get(0), "C", new Object[]{100, 0, false, "2024-01-10"},
                new Object[]{100, 0, false, "2024-03-10"}, new Object[]{100, 0, false, "2024-02-10"});
        // Fully joined rows are ignored; a locked row with an amount left makes it not the last batch.
        plan(srcRows.get(1), "C", new Object[]{100, 100, false, "2024-01-01"},
                new Object[]{150, 0, false, "2024-02-20"}, new Object[]{150, 0, true, "2024-05-01"});

        // Row 2, with no plan, gives no target row, and row 1's locked line gives none either.
        DynamicObject ar = push("sm_salorder", order);

        List<DynamicObject> rows = bySeq(ar.getDynamicObjectCollection("entry"));
        Object id1 = srcRows.get(0).getPkValue();
        assertEquals(java.util.Arrays.asList(id1, id1, id1, srcRows.get(1).getPkValue()),
                rows.stream().map(r -> r.get("e_srcentryid")).collect(Collectors.toList()));
        assertEquals("[100, 100, 100, 150]", col(rows, "e_recamount"));
        assertEquals("[100, 100, 100, 150]", col(rows, "e_amount"));
        // Unit: 2 places rounded up; the last split of the last batch takes what is left.
        assertEquals("[3.34, 3.34, 3.32, 1.5]", col(rows, "e_quantity"));
        // Base quantity: 1000 × 100 / 300 = 333.3 rounds up to 334 twice, and the last split gets
        // 1000 − 668 = 332; row 1 gives 400 × 150 / 400 = 150.
        assertEquals("[334, 334, 332, 150]", col(rows, "e_baseunitqty"));
        assertTrue(rows.stream().allMatch(r -> lineType.equals(r.getDynamicObject("linetype"))));
        assertEquals("450", ar.getBigDecimal("recamount").stripTrailingZeros().toPlainString());
        // Header receivable is 100 × 3 + 150 = 450, converted at 0.12345 to 55.55.
        assertEquals("55.55", ar.getBigDecimal("reclocalamt").toPlainString());
        assertEquals("55.55", ar.getBigDecimal("unsettlelocalamt").toPlainString());
        List<DynamicObject> plans = bySeq(ar.getDynamicObjectCollection("planentity"));
        assertEquals("[100, 100, 100, 150]", col(plans, "planpricetax"));
        // Each 100 line is 12.345, giving 12.35; the last line takes the rest, 55.55 − 37.05 =
        // 18.50, not 150 × 0.12345 = 18.52.
        assertEquals("[12.35, 12.35, 12.35, 18.5]", col(plans, "planpricetaxloc"));
        assertEquals(Date.valueOf("2024-02-20"), plans.get(3).getDate("planduedate"));
        // The last plan line's due date comes from its own invoice line, while the header due date
        // is the latest invoice date among the pushed lines.
        assertEquals(Date.valueOf("2024-03-10"), ar.getDate("duedate"));
    }

    @Test
    void pushWithoutUsablePlanFails() {
        DynamicObject unaudited = source("sm_salorder", null, null, new Object[]{1, 1, 100, 0, 0});
        plan(unaudited.getDynamicObjectCollection("billentry").get(0), "A", new Object[]{100, 0, false, "2024-01-01"});
        DynamicObject locked = source("sm_salorder", null, null, new Object[]{1, 1, 100, 0, 0});
        plan(locked.getDynamicObjectCollection("billentry").get(0), "C",
                new Object[]{50, 50, false, "2024-01-01"}, new Object[]{50, 0, true, "2024-01-01"});
        for (DynamicObject order : new DynamicObject[]{unaudited, locked}) {
            // An unaudited plan and a plan whose only unjoined line is locked both fail with the
            // same message.
            KDBizException e = assertThrows(KDBizException.class, () -> push("sm_salorder", order));
            assertEquals("未获取到有效的开票计划，请检查源单数据。", e.getMessage());
        }
        // A failed push stores no receivable bill.
        assertTrue(DataStore.all("ar_finarbill").isEmpty());
    }

    @Test
    void contractUsesItsOwnJoinedBaseQuantity() {
        // Row values: qty 10, base 1000, amount 100, with 2 and 150 already joined; the 20 line is
        // fully joined, so only the 80 line is pushed.
        DynamicObject contract = source("conm_salcontract", null, null, new Object[]{10, 1000, 100, 2, 150});
        plan(contract.getDynamicObjectCollection("billentry").get(0), "C",
                new Object[]{20, 20, false, "2024-01-01"}, new Object[]{80, 0, false, "2024-02-01"});

        List<DynamicObject> rows = push("conm_salcontract", contract).getDynamicObjectCollection("entry");

        // Last batch: 10 - 2 and 1000 - 150, not the ratio 1000 - 200.
        assertEquals("[8]", col(rows, "e_quantity"));
        assertEquals("[850]", col(rows, "e_baseunitqty"));
        assertEquals("[80]", col(rows, "e_recamount"));
    }
}
