/*
 * Checks how empty line types on receivable rows are filled from the business type's default line
 * type. A business type lists line types, each with a default flag. Only a default whose line type
 * is enabled fills rows left empty, and rows that already have a line type keep it. The fill
 * helper builds one empty row and one preset row and returns both after the call.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下推应收单时按业务类型的默认行类型填充空行类型
 */
class InvoicePlanBotpHelperTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * The enable flag is a string: "1" in the enabled cases, "0" in the disabled one.
     */
    private static DynamicObject lineType(String enable) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_linetype", true, null);
        obj.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 业务类型：行类型与是否默认成对给出 */
    private static DynamicObject bizType(Object... lineTypeAndDefault) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_biztype", true, null);
        // Arguments come as pairs of line type and isdefault; an odd count throws at i + 1.
        for (int i = 0; i < lineTypeAndDefault.length; i += 2) {
            DynamicObject row = obj.getDynamicObjectCollection("linetypeentry").addNew();
            row.set("linetypeid", lineTypeAndDefault[i]);
            row.set("isdefault", lineTypeAndDefault[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static List<DynamicObject> fill(DynamicObject bizType, DynamicObject preset) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill", true, null);
        bill.set("biztype", bizType);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        // Row 0 is left empty and row 1 is preset, so each call checks both what gets filled and
        // what is kept.
        rows.addNew();
        rows.addNew().set("linetype", preset);
        InvoicePlanBotpHelper.fillDefaultLineType(bill, rows);
        return rows;
    }

    @Test
    void onlyAnEnabledDefaultLineTypeFillsEmptyRows() {
        DynamicObject plain = lineType("1");
        DynamicObject defaultType = lineType("1");
        DynamicObject preset = lineType("1");

        // defaultType is the only enabled default, so it fills row 0; the preset row keeps its own
        // line type.
        List<DynamicObject> rows = fill(bizType(plain, false, defaultType, true), preset);
        assertEquals(defaultType, rows.get(0).getDynamicObject("linetype"));
        assertEquals(preset, rows.get(1).getDynamicObject("linetype"));

        // The default line type is disabled and the enabled one is not the default, so nothing
        // fills the row.
        assertNull(fill(bizType(lineType("0"), true, plain, false), preset).get(0).get("linetype"));
        // A business type with no default leaves the empty row empty.
        assertNull(fill(bizType(plain, false), preset).get(0).get("linetype"));
        // A null business type also leaves it empty rather than failing.
        assertNull(fill(null, preset).get(0).get("linetype"));
    }
}
