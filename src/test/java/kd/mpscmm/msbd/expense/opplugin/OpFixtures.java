/*
 * Static helpers for operation tests. They build and persist records, sales orders and invoice
 * plans, run an operation by an object's entity name and primary key, and read the stored state
 * back. fill and save return the object they were given, so calls nest as save(fill(...)), and
 * stored combines new, fill and save.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作测试的数据：新建并保存记录、销售订单、开票计划，按主键执行操作
 */
public final class OpFixtures {

    private OpFixtures() {
    }

    /** 按 key, value 对赋值 */
    public static DynamicObject fill(DynamicObject obj, Object... kv) {
        // kv alternates name and value; an odd length throws ArrayIndexOutOfBoundsException, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 新建、赋值并保存 */
    public static DynamicObject stored(String entity, Object... kv) {
        return save(fill(BusinessDataServiceHelper.newDynamicObject(entity, true, null), kv));
    }

    /** 已保存的订单（编号 SO1），每个 WBS 一行父项定价的分录 */
    public static DynamicObject order(String entity, String bizTypeNumber, DynamicObject... wbs) {
        // The order number is always SO1; a non-null bizTypeNumber stores a new bd_biztype with
        // that number on every call.
        DynamicObject bill = fill(BusinessDataServiceHelper.newDynamicObject(entity, true, null), "billno", "SO1",
                "biztype", bizTypeNumber == null ? null : stored("bd_biztype", "number", bizTypeNumber));
        for (DynamicObject w : wbs) {
            // One entry row per WBS argument, each priced by parent; passing no WBS gives an order
            // with no entries.
            fill(bill.getDynamicObjectCollection("billentry").addNew(), "wbs", w, "pricemodel", "parent");
        }
        return save(bill);
    }

    /** 单据第 row 行分录的开票计划（未保存），开票比例与 WBS 成对给出 */
    public static DynamicObject plan(DynamicObject bill, int row, String status, Object... rateWbs) {
        // row is 0-based here, and the stored bizbillentryseq is row + 1.
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(row);
        DynamicObject plan = fill(BusinessDataServiceHelper.newDynamicObject("msbd_invoiceplan", true, null),
                "billstatus", status, "bizbillentity", bill.getDataEntityType().getName(),
                "bizbillid", bill.getPkValue(), "bizbillentry", "billentry",
                "bizbillentryid", entry.getPkValue(), "bizbillentryseq", row + 1);
        // rateWbs holds pairs of rate then WBS, for example (50, w1, 50, w2); the plan is returned
        // unsaved, so the caller saves it.
        for (int i = 0; i < rateWbs.length; i += 2) {
            fill(plan.getDynamicObjectCollection("invoiceplanentry").addNew(), "invoicerate", rateWbs[i],
                    "wbs", rateWbs[i + 1]);
        }
        return plan;
    }

    public static OperationResult op(String key, DynamicObject obj, OperateOption option) {
        // The entity name comes from the object's own type, so the same call works for orders,
        // plans and records.
        return OperationServiceHelper.executeOperate(key, obj.getDataEntityType().getName(),
                new Object[]{obj.getPkValue()}, option);
    }

    public static OperationResult op(String key, DynamicObject obj) {
        // Runs the operation with a null option.
        return op(key, obj, null);
    }

    /** 数据仓库中的当前副本，已删除时为 null */
    public static DynamicObject load(DynamicObject obj) {
        // Reads DataStore directly by entity name and primary key.
        return DataStore.get(obj.getDataEntityType().getName(), obj.getPkValue());
    }

    public static String status(DynamicObject obj) {
        // Throws NullPointerException once the object has been deleted, because load then gives
        // null.
        return load(obj).getString("billstatus");
    }

    public static DynamicObject[] plans(DynamicObject bill) {
        // Loads only the id of the plans whose bizbillid matches, without filtering on
        // bizbillentity.
        return BusinessDataServiceHelper.load("msbd_invoiceplan", "id",
                new QFilter[]{new QFilter("bizbillid", "=", bill.getPkValue())});
    }
}
