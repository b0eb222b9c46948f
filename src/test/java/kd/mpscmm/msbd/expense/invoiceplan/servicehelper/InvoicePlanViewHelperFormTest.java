/*
 * Exercises the public helpers of the invoice plan view with no plugin calling them, through real
 * form views: a sales order opened by primary key and a new invoice plan form. It fills the plan
 * header from an order entry, reads the binder field list, and updates one field on every row of
 * the plan cached for an entry. The order's first entry carries invoice settings and its second
 * carries amounts. The header checks target the second entry, and the cache checks target the
 * entry id the order view keeps under its focus key.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 无插件调用方的公共方法：按单据行填开票计划表头、别名字段、更新缓存计划的分录字段
 */
class InvoicePlanViewHelperFormTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Takes field and value pairs in turn; an odd count throws on values[i + 1].
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // FormHost.show returns the view for the bill, and a null pk opens a new, empty bill.
        return (FormView) FormHost.show(parameter);
    }

    @Test
    void publicCallsWithNoPluginCaller() {
        DynamicObject org = save("bos_org", "name", "org");
        DynamicObject currency = save("bd_currency", "number", "CNY");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder", true, null);
        bill.set("billno", "SO1");
        bill.set("biztype", save("bd_biztype", "number", "250"));
        bill.set("org", org);
        bill.set("settlecurrency", currency);
        DynamicObject focus = bill.getDynamicObjectCollection("billentry").addNew();
        focus.set("shipmentinvoice", "C");
        focus.set("billingplantype", "A");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("amountandtax", 10);
        row.set("amount", 8);
        row.set("taxamount", 2);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView view = open("sm_salorder", bill.getPkValue());
        IDataModel parentModel = view.getModel();
        // Entry id of the second order entry, sequence 2, which carries the amounts.
        long entryId = row.getLong("id");

        IDataModel plan = open("msbd_invoiceplan", null).getModel();
        // With a null entry match the header is left unfilled, and billno stays "".
        InvoicePlanViewHelper.fillPlanHeaderFromParent(plan, parentModel, entryId, null, "billentry");
        assertEquals("", plan.getValue("billno"));
        // With the match found by entry id, the header gets billno SO1_2 (bill number, "_", entry
        // seq 2) and the bill number. It gets the order entity as a record numbered sm_salorder,
        // and the bill id, entry name, sequence and entry id. It takes the order's org, and its
        // settlement currency as the plan currency. The amounts 10, 8 and 2 come from the entry.
        InvoicePlanViewHelper.fillPlanHeaderFromParent(plan, parentModel, entryId,
                InvoicePlanViewHelper.findEntryMatch(parentModel.getEntryEntity("billentry"), entryId), "billentry");
        Object[] expected = {"SO1_2", "SO1", "sm_salorder", bill.getPkValue(), "billentry", 2, entryId, org, currency};
        Object[] actual = {plan.getValue("billno"), plan.getValue("bizbillno"),
            ((DynamicObject) plan.getValue("bizbillentity")).getString("number"), plan.getValue("bizbillid"),
            plan.getValue("bizbillentry"), plan.getValue("bizbillentryseq"), plan.getValue("bizbillentryid"),
            plan.getValue("org"), plan.getValue("currency")};
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
        assertEquals("10 8 2", plan.getValue("amountandtax") + " " + plan.getValue("amount") + " " + plan.getValue("taxamount"));

        // The binder fields come in this order: wbs, then project.
        assertEquals(Arrays.asList("wbs", "project"),
                InvoicePlanViewHelper.getBinderFields(InvoicePlanViewHelper.getPlanEntityType()));

        // The entry id held in the order view's page cache under this key; the plan child form
        // then gets two new rows.
        String focusId = view.getPageCache().get("invoiceplan_focus_entryid");
        FormView planForm = view.getChild("msbd_invoiceplan");
        planForm.invokeOperation("newentry");
        planForm.invokeOperation("newentry");
        DynamicObject wbs = save("bd_wbs", "number", "W1");
        String before = InvoicePlanViewHelper.getCacheData(view.getPageCache());
        // "1" is not a cached entry id, so the cache string stays identical.
        InvoicePlanViewHelper.updatePlanEntryField(view, wbs, "wbs", "1");
        assertEquals(before, InvoicePlanViewHelper.getCacheData(view.getPageCache()));
        // For the focus entry, every cached plan row gets the WBS, and the row count stays at 2.
        InvoicePlanViewHelper.updatePlanEntryField(view, wbs, "wbs", focusId);
        DynamicObject cached = InvoicePlanViewHelper.deserializePlan(InvoicePlanViewHelper.getCacheMap(view).get(focusId),
                InvoicePlanViewHelper.getPlanEntityType());
        for (DynamicObject planRow : cached.getDynamicObjectCollection("invoiceplanentry")) {
            assertEquals(wbs, planRow.getDynamicObject("wbs"));
        }
        assertEquals(2, cached.getDynamicObjectCollection("invoiceplanentry").size());
    }
}
