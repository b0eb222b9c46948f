/*
 * Drives the reference-configuration form through the form host and asserts how it reacts. It
 * covers what is enabled or visible on open, and what choosing or clearing the business object
 * does. It also covers how org scope limits the org picker, how duplicate entities and calc fields
 * are rejected, and how the business-field picker fills a mapping row. Setup first saves orgs and
 * configs with org and storedConfig; open then shows the form on a saved primary key, or a new
 * bill for null.
 */
package kd.mpscmm.msbd.expense.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 参照配置表单：打开、业务对象、组织范围、引用实体与重算字段映射
 */
class RefConfigFormPluginTest {

    /**
     * Row buttons of the reference-entity and recalculation entries, checked together for enabled
     * state.
     */
    private static final String[] ROW_BUTTONS = {"refaddrow", "refdelrow", "addrow_recal", "delrow_recal"};

    @BeforeEach
    void reset() {
        // Runs before every test so saved orgs and configs start fresh; the org picker test relies
        // on exactly two orgs existing.
        DataStore.reset();
    }

    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("msbd_refconfig");
        parameter.setPkId(pk);
        return (FormView) FormHost.show(parameter);
    }

    private static long org(String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org", true, null);
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }

    /** 业务对象为销售订单、指定组织的配置：第 0 行交易税金记录，第 1 行业务类型 */
    private static DynamicObject storedConfig(long orgId) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("msbd_refconfig", true, null);
        config.set("bizobject", "sm_salorder");
        config.set("orgscope", "SINGLE");
        // SINGLE scope with one org row; the picker test expects that org to be left out of the
        // candidates.
        config.getDynamicObjectCollection("orgentity").addNew().set("org", orgId);
        DynamicObject tax = config.getDynamicObjectCollection("refentity").addNew();
        tax.set("refentitykey", "msbd_tradingtaxrecord");
        // Only keys are stored. The open test expects the form to fill fieldname and bizfieldname
        // from them.
        tax.getDynamicObjectCollection("fieldentity").addNew().set("fieldkey", "taxamount");
        DynamicObject recal = tax.getDynamicObjectCollection("recalentity").addNew();
        recal.set("calfield", "amountandtax");
        recal.set("bizfield", "amountandtax");
        DynamicObject bizType = config.getDynamicObjectCollection("refentity").addNew();
        bizType.set("refentitykey", "bd_biztype");
        // A dotted key points into an entry of the reference entity; its name is expected as entry
        // name and field name joined by a dot.
        bizType.getDynamicObjectCollection("fieldentity").addNew().set("fieldkey", "linetypeentry.isdefault");
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config;
    }

    private static DynamicObjectCollection sub(IDataModel model, int row, String subEntry) {
        // Sub-entry (fieldentity or recalentity) of reference-entity row row, read straight from
        // the row entity.
        return model.getEntryRowEntity("refentity", row).getDynamicObjectCollection(subEntry);
    }

    private static void assertEnabled(FormView view, boolean enabled, String... keys) {
        for (String key : keys) {
            // The key is the assertion message, so a failure names the control.
            assertEquals(enabled, view.isEnable(key), key);
        }
    }

    @Test
    void openShowsStoredConfigurationUnchanged() {
        // A new config has no business object yet, so all row buttons start disabled.
        FormView fresh = open(null);
        assertEnabled(fresh, false, ROW_BUTTONS);

        FormView view = open(storedConfig(org("A")).getPkValue());
        IDataModel model = view.getModel();
        assertEquals("税额", sub(model, 0, "fieldentity").get(0).getString("fieldname"));
        assertEquals("价税合计", sub(model, 0, "recalentity").get(0).getString("bizfieldname"));
        assertEquals("行类型.默认", sub(model, 1, "fieldentity").get(0).getString("fieldname"));
        // Filling names on open must not mark the model as changed.
        assertFalse(((BillModel) model).isDataChanged());
        // Org is required under SINGLE scope; the GLOBAL case below expects the opposite.
        assertTrue(((BasedataEdit) view.getControl("org")).isMustInput());
        // Row 0 is a trading tax record, so the mapping tab shows; bd_biztype rows hide it.
        assertTrue(view.isVisible("tab_recalmapping"));
        assertEnabled(view, true, ROW_BUTTONS);
    }

    @Test
    void chooseAndClearBusinessObject() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        // Choosing a business object leaves exactly one reference row with no entity chosen.
        model.setValue("bizobject", "sm_salorder");
        assertEquals(1, model.getEntryRowCount("refentity"));
        assertNull(model.getValue("refentitykey", 0));
        assertEnabled(view, true, ROW_BUTTONS);
        List<String> tabs = new ArrayList<>();
        // Tab choices are collected as value=caption and must match the sales order's tabs and
        // panels in this order.
        for (ComboItem item : ((ComboEdit) view.getControl("showtab")).getComboItems()) {
            tabs.add(item.getValue() + "=" + item.getCaption().getLocaleValue());
        }
        assertEquals("[fs_baseinfo=基本信息, fs_settleinfo=结算信息, tabpage_billentry=物料明细, "
                + "invoiceplanadvconap=开票计划, invoiceplanpanel=开票计划容器]", tabs.toString());
        // The grid must report the showtab column as updated once its items change.
        assertTrue(((EntryGrid) view.getControl("refentity")).getUpdatedColumns().contains("showtab"));

        // Clearing the business object disables the row buttons and showtab again.
        model.setValue("bizobject", null);
        assertEnabled(view, false, ROW_BUTTONS);
        assertEnabled(view, false, "showtab");
    }

    @Test
    void orgScopeAndOrgPicker() {
        long chosen = org("A");
        long other = org("B");
        FormView view = open(storedConfig(chosen).getPkValue());
        List<Object> candidates = new ArrayList<>();
        // showF7(0) gives the org picker candidates for org row 0; the org already chosen is left
        // out, leaving only the other.
        for (DynamicObject org : ((BasedataEdit) view.getControl("org")).showF7(0)) {
            candidates.add(org.getPkValue());
        }
        assertEquals(java.util.Collections.singletonList(other), candidates);

        // GLOBAL clears the org rows, makes org optional and offers both saved orgs.
        view.getModel().setValue("orgscope", "GLOBAL");
        assertEquals(0, view.getModel().getEntryRowCount("orgentity"));
        assertFalse(((BasedataEdit) view.getControl("org")).isMustInput());
        assertEquals(2, ((BasedataEdit) view.getControl("org")).showF7(0).size());
    }

    @Test
    void chooseReferenceEntity() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        model.setValue("bizobject", "sm_salorder");
        // bd_biztype fills fieldentity with header fields and then linetypeentry fields, in this
        // exact order.
        model.setValue("refentitykey", "bd_biztype", 0);
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : sub(model, 0, "fieldentity")) {
            fields.add(row.getString("fieldkey") + "=" + row.getString("fieldname"));
        }
        assertEquals("[number=编码, name=名称, linetypeentry.linetypeid=行类型.行类型, linetypeentry.isdefault=行类型.默认]",
                fields.toString());
        assertFalse(view.isVisible("tab_recalmapping"));

        model.createNewEntryRow("refentity");
        model.setValue("refentitykey", "bd_biztype", 1);
        // A duplicate entity on another row is rejected with a message and the value is cleared.
        assertEquals("message: 已存在重复的实体标识，请重新选择。", last(view));
        assertNull(model.getValue("refentitykey", 1));
        // Row 1 first gets a valid entity and a mapping row. A later switch to the duplicate must
        // keep both.
        model.setValue("refentitykey", "msbd_tradingtaxrecord", 1);
        sub(model, 1, "recalentity").addNew().set("calfield", "taxamount");
        model.setValue("refentitykey", "bd_biztype", 1);
        assertEquals("msbd_tradingtaxrecord", ((DynamicObject) model.getValue("refentitykey", 1)).getString("number"));
        assertEquals(1, sub(model, 1, "recalentity").size());
        assertTrue(view.isVisible("tab_recalmapping"));

        // Clearing row 0's entity empties its field list and its mapping rows, including the one
        // just added.
        sub(model, 0, "recalentity").addNew();
        model.setValue("refentitykey", null, 0);
        assertTrue(sub(model, 0, "fieldentity").isEmpty());
        assertTrue(sub(model, 0, "recalentity").isEmpty());
    }

    @Test
    void mappingRowsAndBusinessFieldPicker() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        Control fieldName = view.getControl("bizfieldname");
        // Before a business object exists, opening the picker only shows a tip.
        fieldName.click();
        assertEquals("tip: 请先维护业务对象。", last(view));

        model.setValue("bizobject", "sm_salorder");
        model.setValue("refentitykey", "msbd_tradingtaxrecord", 0);
        assertTrue(view.isVisible("tab_recalmapping"));
        // A mapping row without a calc field also blocks the picker, and a repeated calc field is
        // reset to an empty string, not null.
        model.createNewEntryRow("recalentity");
        model.setValue("calfield", "taxamount", 0);
        model.createNewEntryRow("recalentity");
        fieldName.click();
        assertEquals("tip: 请先维护计算字段。", last(view));
        model.setValue("calfield", "taxamount", 1);
        assertEquals("message: 已存在重复的计算字段，请重新选择。", last(view));
        assertEquals("", model.getValue("calfield", 1));

        // The picker gets the candidate fields as a tree string with "id" entries. It must hold
        // amountandtax and biztype, and none of billno, shipmentinvoice or billentry fields.
        model.setValue("calfield", "amountandtax", 1);
        fieldName.click();
        FormView picker = view.getChild("botp_selectfield");
        String tree = (String) picker.getFormShowParameter().getCustomParam("treenodes");
        assertTrue(tree.contains("\"id\":\"amountandtax\"") && tree.contains("\"id\":\"biztype\""), tree);
        assertFalse(tree.contains("billno") || tree.contains("shipmentinvoice") || tree.contains("billentry."), tree);
        // Returning a key and closing writes the key to bizfield and its name to bizfieldname.
        picker.returnDataToParent("amountandtax");
        picker.close();
        assertEquals("amountandtax", model.getValue("bizfield", 1));
        assertEquals("价税合计", model.getValue("bizfieldname", 1));

        // A duplicate calc field on a filled row leaves calc field, business field and name
        // unchanged.
        model.setValue("calfield", "taxamount", 1);
        assertEquals("message: 已存在重复的计算字段，请重新选择。", last(view));
        assertEquals("amountandtax", model.getValue("calfield", 1));
        assertEquals("amountandtax", model.getValue("bizfield", 1));
        assertEquals("价税合计", model.getValue("bizfieldname", 1));
        // Clearing bizfieldname also clears bizfield to an empty string.
        model.setValue("bizfield", "totaltaxamount", 1);
        model.setValue("bizfieldname", "税额", 1);
        model.setValue("bizfieldname", null, 1);
        assertEquals("", model.getValue("bizfield", 1));

        // A reference row with no entity hides the tab, and clicking a row sets visibility from
        // that row's entity.
        EntryGrid grid = view.getControl("refentity");
        model.createNewEntryRow("refentity");
        assertFalse(view.isVisible("tab_recalmapping"));
        model.setValue("refentitykey", "bd_biztype", 1);
        grid.clickRow(1);
        assertFalse(view.isVisible("tab_recalmapping"));
        grid.clickRow(0);
        assertTrue(view.isVisible("tab_recalmapping"));
        ((BillModel) model).deleteEntryRows("refentity", new int[] {0, 1});
        assertEnabled(view, false, "addrow_recal", "delrow_recal");
        model.createNewEntryRow("refentity");
        assertEnabled(view, true, "addrow_recal", "delrow_recal");
    }

    @Test
    void pickerClosedWithoutAKnownField() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        model.setValue("bizobject", "sm_salorder");
        model.createNewEntryRow("recalentity");
        model.setValue("calfield", "taxamount", 0);
        // A null return and an unknown key both leave the row unset: the picker closes, bizfield
        // stays an empty string and bizfieldname stays null.
        for (String returned : new String[] {null, "nosuchfield"}) {
            ((Control) view.getControl("bizfieldname")).click();
            FormView picker = view.getChild("botp_selectfield");
            picker.returnDataToParent(returned);
            picker.close();
            assertNull(view.getChild("botp_selectfield"));
            assertEquals("", model.getValue("bizfield", 0));
            assertNull(model.getValue("bizfieldname", 0));
        }
    }

    /**
     * Latest message, with its kind prefixed as "tip: " or "message: "; the view must hold at
     * least one.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
