/*
 * Checks the invoice-plan form embedded in a sales order or contract: its status and toolbar
 * buttons, rate and amount rules, line add and delete, the milestone picker, and its own save,
 * submit and audit under the parent bill's lock. It reuses the bill, plan and view helpers of
 * InvoicePlanHandlePluginTest. planForm builds a bill with an audited plan on row 0 and returns
 * the child form, and each test then works on that child and reads back the parent's cache or the
 * stored plan.
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin;

import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.cached;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.child;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.column;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.entry;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.last;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.open;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.order;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.plan;
import static kd.mpscmm.msbd.expense.invoiceplan.formplugin.InvoicePlanHandlePluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * 嵌入单据的开票计划表单：状态与按钮、比例、增删行、自身的保存提交审核
 */
class InvoicePlanRecordFormPluginTest {

    /**
     * These five toolbar buttons are always expected to be enabled or disabled together.
     */
    private static final String[] BUTTONS = {"bar_save", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit"};

    /**
     * Same per-test reset as the handle tests: an empty DataStore and user 1.
     */
    @BeforeEach
    void reset() {
        DataStore.reset();
        RequestContext.get().setUserId("1");
    }

    /** 单据（第 0 行按 WBS 里程碑）与其行上已审核的开票计划，返回嵌入的开票计划表单 */
    private static FormView planForm(String entity, String... header) {
        // Header values are alternating field and value pairs applied before the bill is saved;
        // the row-0 plan is then saved again with status C, so it is audited.
        DynamicObject bill = order(entity, "CA");
        for (int i = 0; i < header.length; i += 2) {
            bill.set(header[i], header[i + 1]);
        }
        DynamicObject plan = plan(save(bill), 0, "100");
        plan.set("billstatus", "C");
        save(plan);
        return child(open(entity, bill.getPkValue()));
    }

    /**
     * The button key is passed as the failure message so a failure names the button.
     */
    private static void assertButtons(FormView view, boolean enabled) {
        for (String button : BUTTONS) {
            assertEquals(enabled, view.isEnable(button), button);
        }
    }

    @Test
    void statusAndButtonsFollowTheParent() {
        // Each case gives the entity, its header pairs, the status expected on the child form, and
        // whether its buttons are enabled. A sales order enables them only when audited and not
        // under change, and a contract only with validstatus B.
        Object[][] cases = {
            {"sm_salorder", new String[] {"billstatus", "C"}, BillOperationStatus.AUDIT, true},
            {"sm_salorder", new String[] {"billstatus", "B"}, BillOperationStatus.SUBMIT, false},
            {"sm_salorder", new String[] {"billstatus", "A"}, BillOperationStatus.EDIT, false},
            {"sm_salorder", new String[] {"billstatus", "C", "changestatus", "B"}, BillOperationStatus.VIEW, false},
            {"conm_salcontract", new String[] {"billstatus", "C"}, BillOperationStatus.AUDIT, false},
            {"conm_salcontract", new String[] {"billstatus", "C", "validstatus", "B"}, BillOperationStatus.AUDIT, true},
        };
        for (Object[] c : cases) {
            FormView view = planForm((String) c[0], (String[]) c[1]);
            assertEquals(c[2], ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
            assertEquals(((BillOperationStatus) c[2]).getValue(), view.getClientActions().get("setFormStatus"));
            assertButtons(view, (Boolean) c[3]);
            assertEquals(Arrays.asList("100"), column(view.getModel().getDataEntity(), "invoicerate"));
            // Embedded, the base-info section is hidden, while the milestone on each line stays
            // editable in every case.
            assertFalse(view.isVisible("fs_baseinfo"));
            assertTrue(view.isEnable("milepost", 0));
        }
        // A focused row whose plan is not cached yet gets an empty plan of its own on opening.
        DynamicObject bill = order("sm_salorder", "CA", "CA");
        plan(bill, 1, "100");
        FormView first = child(open("sm_salorder", bill.getPkValue()));
        // Row 0 is focused although only row 1 has a stored plan, so the child shows row 0's new
        // empty plan, SO1_1.
        assertEquals(entry(bill, 0).getPkValue(), first.getModel().getValue("bizbillentryid"));
        assertEquals("SO1_1", first.getModel().getValue("billno"));
        BillShowParameter alone = new BillShowParameter();
        alone.setFormId("msbd_invoiceplan");
        // Opened alone without a parent bill, the form shows base info and sends no client
        // actions.
        FormView standalone = (FormView) FormHost.show(alone);
        assertTrue(standalone.isVisible("fs_baseinfo") && standalone.getClientActions().isEmpty());
    }

    @Test
    void ratesAmountsAndPrepayment() {
        DynamicObject bill = order("sm_salorder", "CA");
        plan(bill, 0, "0", "0", "0");
        FormView parent = open("sm_salorder", bill.getPkValue());
        FormView view = child(parent);
        IDataModel model = view.getModel();
        // Rates sum to 33.33 + 33.33 + 40 = 106.66, above 100, so the last edit is refused and the
        // line keeps 0.
        model.setValue("invoicerate", 33.33, 0);
        model.setValue("invoicerate", 33.33, 1);
        model.setValue("invoicerate", 40, 2);
        assertEquals("message: 开票比例总和已达106.66%，不能超过100%。", last(view));
        assertEquals(Arrays.asList("33.33", "33.33", "0"), column(model.getDataEntity(), "invoicerate"));
        // Amounts come from the row total 10: 10 × 33.33% = 3.333 rounds to 3.33, and the last
        // line gets 10 − 6.66 = 3.34.
        model.setValue("invoicerate", 33.34, 2);
        assertEquals(Arrays.asList("3.33", "3.33", "3.34"), column(model.getDataEntity(), "invoiceamount"));
        model.setValue("isprepayment", true, 1);
        model.setValue("isprepayment", false, 1);
        assertEquals(Arrays.asList(false, true, false), column(model.getDataEntity(), "islocked"));
        model.setValue("isprepayment", true, 1);
        assertEquals(Arrays.asList(false, false, false), column(model.getDataEntity(), "islocked"));

        // Edits in the child are mirrored into the parent's cached plan for row 0.
        DynamicObject cachedPlan = cached(parent, entry(bill, 0));
        assertEquals(Arrays.asList("33.33", "33.33", "33.34"), column(cachedPlan, "invoicerate"));
        assertEquals(Arrays.asList("3.33", "3.33", "3.34"), column(cachedPlan, "invoiceamount"));
        assertEquals(Arrays.asList(false, true, false), column(cachedPlan, "isprepayment"));
    }

    @Test
    void newAndDeleteEntryAndMilestonePicker() {
        DynamicObject bill = order("sm_salorder", "CA");
        DynamicObject wbs = save("bd_wbs", "number", "W1");
        DynamicObject project = save("bd_project", "number", "P1");
        // WBS and project set on the bill row are expected on each new plan line, in the child and
        // in the cache alike.
        entry(bill, 0).set("wbs", wbs);
        entry(bill, 0).set("project", project);
        FormView parent = open("sm_salorder", save(bill).getPkValue());
        FormView view = child(parent);
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        List<Object> wbsIds = Arrays.asList(wbs.getPkValue(), wbs.getPkValue());
        assertEquals(wbsIds, column(view.getModel().getDataEntity(), "wbs"));
        assertEquals(Arrays.asList(project.getPkValue(), project.getPkValue()),
                column(view.getModel().getDataEntity(), "project"));
        assertEquals(wbsIds, column(cached(parent, entry(bill, 0)), "wbs"));

        ((EntryGrid) view.getControl("invoiceplanentry")).selectRows(0);
        view.invokeOperation("deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("invoiceplanentry"));
        assertEquals(1, column(cached(parent, entry(bill, 0)), "wbs").size());

        // Only milestones of the row's project P1 are offered; M2, on project P2, is left out.
        DynamicObject milestone = save("bd_milestone", "number", "M1", "projectnum", project);
        save("bd_milestone", "number", "M2", "projectnum", save("bd_project", "number", "P2"));
        assertEquals(Arrays.asList(milestone), ((BasedataEdit) view.getControl("milepost")).showF7(0));

        // With no focused row, adding a line is refused with a message asking for a material row
        // first.
        parent.getPageCache().remove("invoiceplan_focus_entryid");
        view.invokeOperation("newentry");
        assertEquals("message: 请先选择物料明细行。", last(view));
    }

    @Test
    void ownOperationsUnderTheParentLock() {
        // User 2 is saved with a name so that the lock message can name that user.
        save("bos_user", "id", 2L, "name", "张三");
        DynamicObject bill = order("sm_salorder", "CA");
        bill.set("billstatus", "C");
        plan(save(bill), 0, "100");
        // User 2 opens the bill first and holds its lock, so user 1's child save is blocked and
        // returns null.
        RequestContext.get().setUserId("2");
        FormView other = open("sm_salorder", bill.getPkValue());
        RequestContext.get().setUserId("1");
        FormView parent = open("sm_salorder", bill.getPkValue());
        FormView view = child(parent);
        assertNull(view.invokeOperation("save"));
        assertEquals("error: 张三正在编辑该记录，请稍后再试或联系系统管理员。", last(view));

        // Closing user 2's view releases the lock, after which each step moves both the stored and
        // the cached plan to the matching status.
        other.close();
        QFilter[] byBill = {new QFilter("bizbillid", "=", bill.getPkValue())};
        String[][] steps = {{"save", "A"}, {"submit", "B"}, {"audit", "C"}};
        for (String[] step : steps) {
            assertTrue(view.invokeOperation(step[0]).isSuccess(), step[0]);
            assertEquals(step[1], BusinessDataServiceHelper.load("msbd_invoiceplan", "id", byBill)[0].getString("billstatus"));
            assertEquals(step[1], cached(parent, entry(bill, 0)).getString("billstatus"));
        }

        ((EntryGrid) view.getControl("invoiceplanentry")).selectRows(0);
        view.invokeOperation("deleteentry");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
        assertEquals(0, BusinessDataServiceHelper.load("msbd_invoiceplan", "id", byBill).length);

        DynamicObject usd = save("bd_currency", "number", "USD");
        // A parent currency change reaches the child model and is sent to the child page.
        parent.getModel().setValue("settlecurrency", usd);
        assertEquals(usd, view.getModel().getValue("currency"));
        assertTrue(parent.getSentFormActions().contains(view.getPageId()));
    }
}
