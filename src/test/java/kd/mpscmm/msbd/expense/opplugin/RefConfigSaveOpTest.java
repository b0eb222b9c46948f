/*
 * Checks the save operation of msbd_refconfig: only one enabled config is allowed per business
 * object, and every bill's validation messages are joined in order. It also checks plain saves of
 * msbd_calctype and msbd_pricetypeexpsitem. config builds unsaved configs numbered C1 and is also
 * used by ExpenseForBizBillOpTest.
 */
package kd.mpscmm.msbd.expense.opplugin;

import static kd.mpscmm.msbd.expense.opplugin.OpFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 引用配置保存（RefConfigSaveOp）与计算类型、价格类型费用项目保存
 */
class RefConfigSaveOpTest {

    @BeforeEach
    void setUp() {
        // Runs before each test so that counts such as DataStore.all see only this test's configs.
        DataStore.reset();
    }

    /** 业务对象的引用配置：一行引用实体，可带字段行和重算映射行 */
    static DynamicObject config(String bizObject, String refEntity, boolean fields, boolean recal) {
        DynamicObject config = fill(BusinessDataServiceHelper.newDynamicObject("msbd_refconfig", true, null),
                "number", "C1", "bizobject", bizObject);
        // A null refEntity leaves the config with no refentity row, which the validator reports as
        // a missing reference entity.
        if (refEntity != null) {
            DynamicObject row = fill(config.getDynamicObjectCollection("refentity").addNew(), "refentitykey", refEntity);
            if (fields) {
                fill(row.getDynamicObjectCollection("fieldentity").addNew(), "fieldkey", "taxamount");
            }
            if (recal) {
                fill(row.getDynamicObjectCollection("recalentity").addNew(), "calfield", "taxamount", "bizfield", "taxamount");
            }
        }
        return config;
    }

    static OperationResult saveOp(String entity, DynamicObject... bills) {
        // Passes the objects themselves, not their primary keys, with a null option.
        return OperationServiceHelper.executeOperate("save", entity, bills, null);
    }

    @Test
    void saveStoresAConfigAndRefusesASecondEnabledOne() {
        DynamicObject first = config("sm_salorder", "msbd_tradingtaxrecord", true, true);
        assertTrue(saveOp("msbd_refconfig", first).isSuccess());
        assertNotNull(load(first));
        // Saving the same enabled config again does not conflict with itself, and a config for
        // another business object is also accepted.
        assertTrue(saveOp("msbd_refconfig", first).isSuccess());
        assertTrue(saveOp("msbd_refconfig", config("conm_salcontract", "msbd_tradingtaxrecord", true, true)).isSuccess());

        DynamicObject second = config("sm_salorder", "msbd_tradingtaxrecord", true, true);
        assertEquals("同一个业务对象只能存在一条可用状态的记录。", saveOp("msbd_refconfig", second).getMessage());
        // The refused config keeps id 0, so it was not stored.
        assertEquals(0L, second.getLong("id"));
        save(fill(first, "enable", false));
        // first is enabled again in the same batch as second: only first succeeds, and the result
        // still carries second's refusal message.
        OperationResult result = saveOp("msbd_refconfig", fill(first, "enable", true), second);
        assertEquals(Arrays.asList(first.getPkValue()), result.getSuccessPkIds());
        assertEquals("同一个业务对象只能存在一条可用状态的记录。", result.getMessage());
    }

    @Test
    void saveValidatorMessages() {
        // SINGLE org scope with no organisations set, no field rows and no recalculation mapping
        // gives three messages for this bill.
        DynamicObject single = fill(config("sm_salorder", "msbd_tradingtaxrecord", false, false), "orgscope", "SINGLE");
        OperationResult result = saveOp("msbd_refconfig", single, config("sm_xssalorder", null, false, false));
        assertFalse(result.isSuccess());
        // The three messages of the first bill come first, then the second bill's, joined by a
        // line feed.
        assertEquals("请先维护适用组织范围。\n请先维护引用实体字段。\n"
                + "引用实体为“交易税金记录”时，“税额重算字段映射”必填，请先维护税额重算字段映射。\n"
                + "请先维护引用实体。", result.getMessage());
        // Neither config is stored when both fail validation.
        assertEquals(0, DataStore.all("msbd_refconfig").size());
    }

    @Test
    void calcTypeAndPriceTypeExpenseItemSave() {
        for (String entity : new String[]{"msbd_calctype", "msbd_pricetypeexpsitem"}) {
            DynamicObject bill = fill(BusinessDataServiceHelper.newDynamicObject(entity, true, null), "number", "N1");
            OperationResult result = saveOp(entity, bill);
            assertTrue(result.isSuccess());
            // The successful save writes the new primary key back onto the object that was passed
            // in.
            assertEquals(result.getSuccessPkIds().get(0), bill.getPkValue());
            assertEquals("N1", load(bill).getString("number"));
        }
    }
}
