/*
 * Drives sales orders, sales contracts and change orders through the form host to check how the
 * invoice-plan handling keeps one plan for each bill entry row. Static helpers build and save
 * bills, entry rows and plans into DataStore, which is reset before each test. Other helpers open
 * forms and read back the plans that the parent view holds in its page cache, and the second test
 * class imports them. Each test opens a bill, edits rows or runs operations, then checks the
 * cached or stored plans, the focused-row key in the page cache, field enablement and whether the
 * embedded plan panel is visible.
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;

/**
 * 销售订单/合同上的开票计划：打开、行编辑、增删行、保存提交审核、导入、变更单与下推
 */
class InvoicePlanHandlePluginTest {

    /**
     * Key of the container that holds the embedded plan form; its visibility is how the tests tell
     * whether a row's plan is shown.
     */
    static final String PANEL = "invoiceplanadvconap";
    /**
     * Expected as the last view message whenever a row's shipment and plan-type combination is
     * rejected, both on edit and on save.
     */
    static final String INVOICE_ONLY_TIP = "tip: “发货/开票”为“仅开票”时，“开票计划类型”不能选择“按销售出库”，请重新选择。";

    /**
     * DataStore is cleared so saved records from one test never reach another, and the user is set
     * to 1 so lock checks can expect that user id.
     */
    @BeforeEach
    void reset() {
        DataStore.reset();
        RequestContext.get().setUserId("1");
    }

    /**
     * Returns the same instance after saving, so callers can read its primary key or keep editing
     * and save it again.
     */
    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Values are alternating field-name and value pairs; an odd count throws at values[i + 1], and
     * a non-String name fails the cast.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return save(obj);
    }

    /** 项目销售（业务类型 250）单据 SO1，每行 "发货/开票 + 开票计划类型"（- 为空），价税合计 10 */
    static DynamicObject order(String entity, String... rows) {
        // Every call saves a fresh business type record, so bills built by separate calls never
        // share one.
        DynamicObject bizType = save("bd_biztype", "number", "250");
        boolean contract = entity.startsWith("conm");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        bill.set("billno", "SO1");
        // Entities whose name starts with "conm" take the business type through a saved conm_type
        // record in "type"; all others take it directly in "biztype".
        bill.set(contract ? "type" : "biztype", contract ? save("conm_type", "biztype", bizType) : bizType);
        bill.set("org", save("bos_org", "name", "org"));
        bill.set("settlecurrency", save("bd_currency", "number", "CNY"));
        for (String row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            // The first character is the shipment code and the rest is the plan type, so "CA"
            // gives C and A, while "--" leaves both empty strings; a row string shorter than one
            // character throws.
            entry.set("shipmentinvoice", row.substring(0, 1).replace("-", ""));
            entry.set("billingplantype", row.substring(1).replace("-", ""));
            entry.set("amountandtax", 10);
        }
        return save(bill);
    }

    /** 单据第 row 行已保存的开票计划，含税金额 10，每个比例一行 */
    static DynamicObject plan(DynamicObject bill, int row, String... rates) {
        // The plan is tied to its row by entity name, bill pk, entry key and entry pk, so the bill
        // must already be saved for those keys to exist.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null);
        plan.set("bizbillentity", bill.getDataEntityType().getName());
        plan.set("bizbillid", bill.getPkValue());
        plan.set("bizbillentry", "billentry");
        plan.set("bizbillentryid", entry(bill, row).getPkValue());
        plan.set("amountandtax", 10);
        for (String rate : rates) {
            // Each rate becomes one plan line, parsed from its string so "33.33" stays exact.
            plan.getDynamicObjectCollection("invoiceplanentry").addNew().set("invoicerate", new BigDecimal(rate));
        }
        return save(plan);
    }

    static DynamicObject entry(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row);
    }

    static FormView open(String entity, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        return (FormView) FormHost.show(parameter);
    }

    static FormView child(FormView view) {
        return view.getChild("msbd_invoiceplan");
    }

    /** 页面缓存中该行的开票计划，无则 null */
    static DynamicObject cached(FormView view, DynamicObject row) {
        // The cache map is keyed by the entry id as a string and holds each plan serialized;
        // deserializing gives a fresh object, not the live one.
        String plan = InvoicePlanViewHelper.getCacheMap(view).get(row.getString("id"));
        return plan == null ? null : InvoicePlanViewHelper.deserializePlan(plan, InvoicePlanViewHelper.getPlanEntityType());
    }

    /** 开票计划各行某字段的值（数值去掉末尾 0，基础资料取主键） */
    static List<Object> column(DynamicObject plan, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("invoiceplanentry")) {
            Object value = row.get(field);
            // Decimals are stripped so 100.00 compares equal to "100", and basedata values become
            // their pk so lists can be compared with saved records' pk values.
            values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    static String last(FormView view) {
        // Throws on a view with no messages, because the index would be -1.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void openProjectSalesBill() {
        // The same expectations must hold for a sales order and a sales contract.
        for (String entity : new String[] {"sm_salorder", "conm_salcontract"}) {
            DynamicObject bill = order(entity, "CA", "AB", "--");
            plan(bill, 0, "100");
            FormView view = open(entity, bill.getPkValue());
            // Row "CA" keeps its plan type editable, while "AB" and "--" are locked, and the "AB"
            // row's plan type is cleared on opening.
            assertTrue(view.isEnable("billingplantype", 0));
            assertFalse(view.isEnable("billingplantype", 1) || view.isEnable("billingplantype", 2));
            assertNull(view.getModel().getValue("billingplantype", 1));
            // Opening the bill is expected to leave a network lock on it owned by user 1.
            assertEquals("1", DataMutex.create().getLockInfo(bill.getString("id"), "default_netctrl", entity).get("userid"));
            assertEquals(entry(bill, 0).getString("id"), view.getPageCache().get("invoiceplan_focus_entryid"));
            assertEquals(Arrays.asList("100"), column(cached(view, entry(bill, 0)), "invoicerate"));
            assertTrue(view.isVisible(PANEL));
            // The embedded plan form is bound to the focused row 0 and opened into the
            // "invoiceplanpanel" target.
            assertEquals(entry(bill, 0).getPkValue(), child(view).getModel().getValue("bizbillentryid"));
            assertEquals("invoiceplanpanel", child(view).getFormShowParameter().getOpenStyle().getTargetKey());
        }
        DynamicObject bill = order("sm_salorder", "CA");
        FormView view = open("sm_salorder", bill.getPkValue());
        // A row with no stored plan still gets a cached empty plan, numbered from the bill number
        // and row sequence, here SO1_1.
        DynamicObject empty = cached(view, entry(bill, 0));
        assertEquals("SO1_1", empty.getString("billno"));
        assertTrue(empty.getDynamicObjectCollection("invoiceplanentry").isEmpty());

        // With business type 210 instead, the bill shows no panel and builds no cache at all.
        bill.set("biztype", save("bd_biztype", "number", "210"));
        FormView other = open("sm_salorder", save(bill).getPkValue());
        assertFalse(other.isVisible(PANEL));
        assertNull(InvoicePlanViewHelper.getCacheData(other.getPageCache()));
        // A new bill opened without a pk already has a positive id in its data entity.
        assertTrue(open("sm_salorder", null).getModel().getDataEntity().getLong("id") > 0);
    }

    @Test
    void rowEdits() {
        DynamicObject bill = order("sm_salorder", "CA", "CA");
        DynamicObject milestone = save("bd_milestone", "number", "M1");
        DynamicObject stored = plan(bill, 0, "33.33", "33.33", "33.34");
        stored.getDynamicObjectCollection("invoiceplanentry").forEach(row -> row.set("milepost", milestone));
        save(stored);
        plan(bill, 1, "100");
        FormView view = open("sm_salorder", bill.getPkValue());
        IDataModel model = view.getModel();

        // Amounts are recomputed from the new row total 20: 20 × 33.33% = 6.666 rounds to 6.67
        // twice, and the last line takes the rest, 20 − 13.34 = 6.66, not 6.67.
        model.setValue("amountandtax", 20, 0);
        assertEquals(Arrays.asList("6.67", "6.67", "6.66"), column(cached(view, entry(bill, 0)), "invoiceamount"));
        DynamicObject wbs = save("bd_wbs", "number", "W1");
        DynamicObject project = save("bd_project", "number", "P1");
        // WBS and project edits on the bill row are copied to every plan line, and the existing
        // milestones on those lines are cleared.
        model.setValue("wbs", wbs, 0);
        model.setValue("project", project, 0);
        DynamicObject plan = cached(view, entry(bill, 0));
        assertEquals(Arrays.asList(wbs.getPkValue(), wbs.getPkValue(), wbs.getPkValue()), column(plan, "wbs"));
        assertEquals(Arrays.asList(project.getPkValue(), project.getPkValue(), project.getPkValue()), column(plan, "project"));
        assertEquals(Arrays.asList(null, null, null), column(plan, "milepost"));
        DynamicObject usd = save("bd_currency", "number", "USD");
        // A header currency change reaches the cached plan of every row, not just the focused one.
        model.setValue("settlecurrency", usd);
        assertEquals(usd, cached(view, entry(bill, 0)).getDynamicObject("currency"));
        assertEquals(usd, cached(view, entry(bill, 1)).getDynamicObject("currency"));

        // Shipment code A on row 1 locks and clears its plan type, drops its cached plan and hides
        // the panel.
        model.setValue("shipmentinvoice", "A", 1);
        assertFalse(view.isEnable("billingplantype", 1));
        assertNull(model.getValue("billingplantype", 1));
        assertNull(cached(view, entry(bill, 1)));
        assertFalse(view.isVisible(PANEL));
        model.setValue("shipmentinvoice", "B", 1);
        assertTrue(view.isEnable("billingplantype", 1));
        // The test expects plan type B to be refused for shipment code B: the tip is shown and the
        // value is reset to null.
        model.setValue("billingplantype", "B", 1);
        assertEquals(INVOICE_ONLY_TIP, last(view));
        assertNull(model.getValue("billingplantype", 1));
        // A valid plan type gives the row a new empty plan and shows the panel.
        model.setValue("billingplantype", "A", 1);
        assertTrue(view.isVisible(PANEL));
        assertTrue(cached(view, entry(bill, 1)).getDynamicObjectCollection("invoiceplanentry").isEmpty());
        // Switching row 0 to plan type B removes its cached plan, including the one loaded from
        // storage.
        model.setValue("billingplantype", "B", 0);
        assertFalse(view.isVisible(PANEL));
        assertNull(cached(view, entry(bill, 0)));

        // Changing the organization drops the whole plan cache.
        model.setValue("org", save("bos_org", "name", "org2"));
        assertNull(InvoicePlanViewHelper.getCacheData(view.getPageCache()));
    }

    @Test
    void addClickAndDeleteRows() {
        DynamicObject bill = order("sm_salorder", "CA", "CA");
        plan(bill, 0, "100");
        FormView view = open("sm_salorder", bill.getPkValue());
        IDataModel model = view.getModel();
        // A new row takes the focus but has empty codes, so the panel stays hidden and its plan
        // type is locked.
        model.createNewEntryRow("billentry");
        DynamicObject added = model.getEntryRowEntity("billentry", 2);
        assertEquals(added.getString("id"), view.getPageCache().get("invoiceplan_focus_entryid"));
        assertFalse(view.isVisible(PANEL));
        assertFalse(view.isEnable("billingplantype", 2));

        EntryGrid grid = view.getControl("billentry");
        // Clicking a row moves the focus to it; row 1 has no stored plan, so it is shown with an
        // empty one.
        grid.clickRow(1);
        assertTrue(view.isVisible(PANEL));
        assertEquals(entry(bill, 1).getPkValue(), child(view).getModel().getValue("bizbillentryid"));
        assertTrue(cached(view, entry(bill, 1)).getDynamicObjectCollection("invoiceplanentry").isEmpty());
        grid.clickRow(0);
        // Row 0's stored plan, with one line, is loaded into the child form on click.
        assertEquals(1, child(view).getModel().getEntryRowCount("invoiceplanentry"));
        grid.clickRow(1);
        ((BillModel) model).deleteEntryRows("billentry", new int[] {1});
        // Deleting a row removes its cached plan but keeps the plans of the other rows.
        assertNull(cached(view, entry(bill, 1)));
        assertEquals(Arrays.asList("100"), column(cached(view, entry(bill, 0)), "invoicerate"));
        // Deleting the focused row moves the focus, and the shown plan, to the row now selected.
        assertEquals(entry(bill, 0).getString("id"), view.getPageCache().get("invoiceplan_focus_entryid"));
        assertTrue(view.isVisible(PANEL));
        assertEquals(entry(bill, 0).getPkValue(), child(view).getModel().getValue("bizbillentryid"));

        // Deleting a row above the focused one keeps the focus, and the shown plan, on the same bill row.
        model.setValue("shipmentinvoice", "C", 1);
        // After the deletion, row 1 is the row that was added earlier; giving it codes C and A
        // makes it eligible for a plan.
        model.setValue("billingplantype", "A", 1);
        grid.clickRow(1);
        ((BillModel) model).deleteEntryRows("billentry", new int[] {0});
        assertTrue(view.isVisible(PANEL));
        // Deleting row 0 shifts indexes, yet the child form stays bound to the added row's pk.
        assertEquals(added.getPkValue(), child(view).getModel().getValue("bizbillentryid"));
    }

    @Test
    void saveSubmitAuditFromBill() {
        // Row 1 starts with the rejected pair B/B, so saving the bill must fail.
        DynamicObject bill = order("sm_salorder", "CA", "BB");
        FormView view = open("sm_salorder", bill.getPkValue());
        FormView plan = child(view);
        // Adds one line to row 0's plan through the child form and gives it a 100% rate.
        plan.invokeOperation("newentry");
        plan.getModel().setValue("invoicerate", 100, 0);
        // The blocked save returns null rather than a result and stores no plan.
        assertNull(view.invokeOperation("save"));
        assertEquals(INVOICE_ONLY_TIP, last(view));
        assertTrue(BusinessDataServiceHelper.load("msbd_invoiceplan", "id", null).length == 0);

        // Changing row 1's shipment code to C makes the pair acceptable, so the operations below
        // can pass.
        view.getModel().setValue("shipmentinvoice", "C", 1);
        // Each bill operation is expected to carry the plan to the matching status (save A, submit
        // B, audit C), keep a single plan numbered SO1_1, and leave the stored pk in the cache.
        String[][] steps = {{"save", "A"}, {"submit", "B"}, {"audit", "C"}};
        for (String[] step : steps) {
            OperationResult result = view.invokeOperation(step[0]);
            assertTrue(result.isSuccess(), step[0] + ": " + result.getMessage());
            DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan", "id",
                    new QFilter[] {new QFilter("bizbillid", "=", bill.getPkValue())});
            assertEquals(1, plans.length);
            assertEquals("SO1_1", plans[0].getString("billno"));
            assertEquals(step[1], plans[0].getString("billstatus"));
            assertEquals(Arrays.asList("100"), column(plans[0], "invoicerate"));
            assertEquals(plans[0].getPkValue(), cached(view, entry(bill, 0)).getPkValue());
        }
    }

    @Test
    void importCleansShipmentAndPlanType() {
        DynamicObject bizType = save("bd_biztype", "number", "250");
        // Expected values for each row: with business type 250 the pairs A/A and ""/A lose their
        // plan type, B/B is cleared too, and C/B is kept.
        String[][] rows = {{"A", "A"}, {"B", "B"}, {"C", "B"}, {"", "A"}};
        // Without a business type, import clears both fields on every row.
        Object[][] expected = {{"A", null, "B", null, "C", "B", "", null}, {null, null, null, null, null, null, null, null}};
        for (int c = 0; c < 2; c++) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (String[] row : rows) {
                Map<String, Object> values = new HashMap<>();
                values.put("shipmentinvoice", row[0]);
                values.put("billingplantype", row[1]);
                entries.add(values);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("biztype", c == 0 ? bizType : null);
            data.put("billentry", entries);
            BillModel model = (BillModel) open("sm_salorder", null).getModel();
            model.importData(data);
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < rows.length; i++) {
                values.add(model.getValue("shipmentinvoice", i));
                values.add(model.getValue("billingplantype", i));
            }
            assertEquals(Arrays.asList(expected[c]), values);
            // The import flag is expected to be reset once importData returns.
            assertFalse(model.isFromImport());
        }
    }

    @Test
    void changeOrderAndPushedBill() {
        DynamicObject source = order("sm_salorder", "CA");
        DynamicObject sourcePlan = plan(source, 0, "100");
        DynamicObject change = order("sm_xssalorder", "CA");
        // The change order row points back to the source row through entrysrcid.
        entry(change, 0).set("entrysrcid", entry(source, 0).getPkValue());
        FormView view = open("sm_xssalorder", save(change).getPkValue());
        // The change order shows the source row's stored plan (same pk) instead of a plan of its
        // own.
        assertEquals(sourcePlan.getPkValue(), cached(view, entry(change, 0)).getPkValue());
        FormView preview = child(view);
        assertEquals(1, preview.getModel().getEntryRowCount("invoiceplanentry"));
        // That preview is read-only: save, unaudit and new-line controls are hidden and the form
        // is set to VIEW status.
        assertFalse(preview.isVisible("bar_save") || preview.isVisible("bar_unaudit") || preview.isVisible("newentry"));
        assertEquals(BillOperationStatus.VIEW, ((BillShowParameter) preview.getFormShowParameter()).getBillStatus());
        assertEquals(BillOperationStatus.VIEW.getValue(), preview.getClientActions().get("setFormStatus"));

        DynamicObject target = order("sm_salorder", "CA");
        // A target bill linked through srcbillentryid, opened normally, gets only an empty plan.
        entry(target, 0).set("srcbillentryid", entry(source, 0).getPkValue());
        save(target);
        assertTrue(cached(open("sm_salorder", target.getPkValue()), entry(target, 0))
                .getDynamicObjectCollection("invoiceplanentry").isEmpty());
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sm_salorder");
        parameter.setPkId(target.getPkValue());
        // Opened with the data-source flag set, the target gets a copy of the source plan: it has
        // a new pk, is linked to the target's bill and row, keeps the rates, and has every line
        // locked.
        parameter.setCustomParam("botptag_of_datasource", "true");
        DynamicObject cloned = cached((FormView) FormHost.show(parameter), entry(target, 0));
        assertNotEquals(sourcePlan.getPkValue(), cloned.getPkValue());
        assertEquals(target.getPkValue(), cloned.get("bizbillid"));
        assertEquals(entry(target, 0).getPkValue(), cloned.get("bizbillentryid"));
        assertEquals(Arrays.asList("100"), column(cloned, "invoicerate"));
        assertEquals(Arrays.asList(true), column(cloned, "islocked"));
    }

    @Test
    void otherBusinessTypesAndChangeOrdersKeepTheirPlans() {
        DynamicObject bill = order("sm_salorder", "CA");
        bill.set("biztype", save("bd_biztype", "number", "210"));
        FormView view = open("sm_salorder", save(bill).getPkValue());
        // Under business type 210, shipment code A fills plan type A and leaves it editable,
        // unlike type 250 where A locks and clears it.
        view.getModel().setValue("shipmentinvoice", "A", 0);
        assertEquals("A", view.getModel().getValue("billingplantype", 0));
        assertTrue(view.isEnable("billingplantype", 0));
        assertTrue(view.invokeOperation("save").isSuccess());
        // No network lock remains on the bill after the save.
        assertTrue(DataMutex.create().getLockInfo(bill.getString("id"), "default_netctrl", "sm_salorder").isEmpty());

        DynamicObject change = order("sm_xssalorder", "CA");
        plan(change, 0, "100");
        view = open("sm_xssalorder", change.getPkValue());
        // The change order's own stored plan (linked by its pk) is not shown; the row gets an
        // empty plan.
        assertTrue(cached(view, entry(change, 0)).getDynamicObjectCollection("invoiceplanentry").isEmpty());
        child(view).invokeOperation("newentry");
        assertEquals(1, child(view).getModel().getEntryRowCount("invoiceplanentry"));
        // Saving the change order leaves its stored plan as it was, still one line at 100%.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("100"), column(BusinessDataServiceHelper.load("msbd_invoiceplan", "id",
                new QFilter[] {new QFilter("bizbillid", "=", change.getPkValue())})[0], "invoicerate"));
    }
}
