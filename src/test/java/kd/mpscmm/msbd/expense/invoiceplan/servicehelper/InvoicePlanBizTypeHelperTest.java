/*
 * Checks how the business-type field path is found for each bill entity, and how a bill is judged
 * to be project sales. Orders and change orders keep the business type on biztype, and sales
 * contracts reach it through type.biztype. Any other entity, or null, yields an empty path. A bill
 * counts as project sales only when that path leads to a business type numbered 250.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务类型字段与项目销售判断
 */
class InvoicePlanBizTypeHelperTest {

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Stores a record with only a number, giving the business types the bills point at.
     */
    private static DynamicObject save(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void bizTypeFieldByEntity() {
        assertEquals("biztype", InvoicePlanBizTypeHelper.getBizTypeField("sm_salorder"));
        assertEquals("biztype", InvoicePlanBizTypeHelper.getBizTypeField("sm_xssalorder"));
        assertEquals("type.biztype", InvoicePlanBizTypeHelper.getBizTypeField("conm_salcontract"));
        assertEquals("type.biztype", InvoicePlanBizTypeHelper.getBizTypeField("conm_xsalcontract"));
        // Unknown entities and a null entity both get an empty string, not null.
        assertEquals("", InvoicePlanBizTypeHelper.getBizTypeField("ar_finarbill"));
        assertEquals("", InvoicePlanBizTypeHelper.getBizTypeField(null));
    }

    @Test
    void projectSalesByTheBizTypeNumber() {
        DynamicObject projectSales = save("bd_biztype", "250");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder", true, null);
        // An order with no business type set is not project sales.
        assertFalse(InvoicePlanBizTypeHelper.isProjectSalBizType(order, "sm_salorder"));
        // The business type is set here by primary key and in the next step by record, and the
        // check accepts both.
        order.set("biztype", projectSales.getPkValue());
        assertTrue(InvoicePlanBizTypeHelper.isProjectSalBizType(order, "sm_salorder"));
        // Business type 210 is not project sales.
        order.set("biztype", save("bd_biztype", "210"));
        assertFalse(InvoicePlanBizTypeHelper.isProjectSalBizType(order, "sm_salorder"));
        // A null bill gives false rather than an error.
        assertFalse(InvoicePlanBizTypeHelper.isProjectSalBizType(null, "sm_salorder"));

        // Contracts reach the business type through their contract type.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("conm_type", true, null);
        type.set("biztype", projectSales);
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_salcontract", true, null);
        // The contract points at its type by primary key, and the type points at business type
        // 250.
        contract.set("type", type.getPkValue());
        assertTrue(InvoicePlanBizTypeHelper.isProjectSalBizType(contract, "conm_salcontract"));
        // Read as ar_finarbill, the same contract gets no field path, so the entity name passed
        // in, not the bill itself, picks the path.
        assertFalse(InvoicePlanBizTypeHelper.isProjectSalBizType(contract, "ar_finarbill"));
    }
}
