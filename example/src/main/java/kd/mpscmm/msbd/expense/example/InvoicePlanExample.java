/*
 * Walks one sales order through the invoice-plan flow from start to finish. It saves the master
 * data the order needs and fills two order rows through the form model. It then types invoice
 * dates and rates into the embedded plan form for each row and runs save, submit and audit. Last,
 * it prints the linked plan bills and pushes the order to receivables, printing each receivable.
 * The steps run in a fixed order because later ones use objects and the primary key produced by
 * earlier ones.
 */
package kd.mpscmm.msbd.expense.example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.ConvertRule;
import kd.bos.entity.botp.runtime.ConvertHost;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：在宿主平台替身上扮演平台与用户，新建项目销售订单并录入开票计划，保存、提交、审核后下推财务应收单。
 */
public class InvoicePlanExample {

    public static void main(String[] args) {
        // 基础资料：业务类型 250（项目销售，默认行类型）、组织、币别、计量单位
        DynamicObject lineType = save("bd_linetype", "number", "L01", "name", "普通行");
        // The business type is built by hand instead of through save because it needs a child
        // linetypeentry row, pointing at the saved line type and flagged as default, before it is
        // saved.
        DynamicObject bizType = BusinessDataServiceHelper.newDynamicObject("bd_biztype", true, null);
        bizType.set("number", "250");
        bizType.set("name", "项目销售");
        DynamicObject lineTypeRow = bizType.getDynamicObjectCollection("linetypeentry").addNew();
        lineTypeRow.set("linetypeid", lineType);
        lineTypeRow.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{bizType});
        DynamicObject unit = save("bd_measureunits", "number", "pcs", "precision", 0);

        // 新建销售订单，两行“发货/开票”、开票计划类型“WBS里程碑”
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sm_salorder");
        FormView order = (FormView) FormHost.show(parameter);
        IDataModel model = order.getModel();
        model.setValue("billno", "SO-0001");
        model.setValue("biztype", bizType);
        model.setValue("org", save("bos_org", "number", "1000", "name", "销售公司"));
        model.setValue("settlecurrency", save("bd_currency", "number", "CNY", "amtprecision", 2));
        model.setValue("exchangerate", 1);
        // The array sets both the row count and each row's tax-inclusive amount. The loop index is
        // also the entry index, so the two line up only if the new order starts with no billentry
        // rows.
        String[] amounts = {"1000", "500"};
        for (int row = 0; row < amounts.length; row++) {
            model.createNewEntryRow("billentry");
            model.setValue("qty", 10, row);
            model.setValue("baseqty", 10, row);
            model.setValue("unit", unit, row);
            model.setValue("baseunit", unit, row);
            model.setValue("amountandtax", new BigDecimal(amounts[row]), row);
            model.setValue("shipmentinvoice", "C", row);
            model.setValue("billingplantype", "A", row);
        }

        // 在嵌入的开票计划表单里录入开票日期和比例：第 1 行 40% + 60%，第 2 行先试 70% + 60%（被拒），再改为 70% + 30%
        EntryGrid grid = order.getControl("billentry");
        String[][] rates = {{"40", "60"}, {"70", "60", "30"}};
        for (int row = 0; row < rates.length; row++) {
            grid.clickRow(row);
            FormView plan = order.getChild("msbd_invoiceplan");
            for (int i = 0; i < rates[row].length; i++) {
                // Caps the target at plan row 1. For rates {70, 60, 30} the calls go to plan rows
                // 0, 1 and 1 again, so the third value replaces the second.
                int planRow = Math.min(i, 1);
                // A plan row is added only when the target index equals the current row count, so
                // the retry on plan row 1 reuses that row instead of adding a third.
                if (planRow == plan.getModel().getEntryRowCount("invoiceplanentry")) {
                    plan.invokeOperation("newentry");
                }
                // The message count is taken before both setValue calls. Any message raised by
                // either call is then printed as the rejection, in place of the computed amount.
                int before = plan.getMessages().size();
                // The month is 3 * row + planRow + 1, so order row 0 uses months 1 and 2 and order
                // row 1 uses months 4 and 5.
                plan.getModel().setValue("invoicedate", Date.valueOf(String.format("2027-%02d-28", 3 * row + planRow + 1)), planRow);
                plan.getModel().setValue("invoicerate", new BigDecimal(rates[row][i]), planRow);
                System.out.printf("第%d行开票计划 第%d行比例 %s%% -> %s%n", row + 1, planRow + 1, rates[row][i],
                        plan.getMessages().size() > before ? "拒绝：" + plan.getMessages().get(before) : "金额 "
                                + plan.getModel().getValue("invoiceamount", planRow));
            }
        }

        // 保存、提交、审核订单，开票计划随之
        for (String operation : new String[]{"save", "submit", "audit"}) {
            // A failed operation prints its message, and the loop still goes on to the next one.
            OperationResult result = order.invokeOperation(operation);
            System.out.printf("订单 %s: %s%n", operation, result.isSuccess() ? "成功" : result.getMessage());
        }
        Object orderId = model.getDataEntity().getPkValue();
        for (DynamicObject plan : BusinessDataServiceHelper.load("msbd_invoiceplan", "id",
                new QFilter[]{new QFilter("bizbillid", "=", orderId)})) {
            StringBuilder rows = new StringBuilder();
            for (DynamicObject row : plan.getDynamicObjectCollection("invoiceplanentry")) {
                // A rate such as 40.0000 prints as 40, not as 4E+1 or with trailing zeros.
                rows.append(String.format(" [%s%% %s]", row.getBigDecimal("invoicerate").stripTrailingZeros().toPlainString(),
                        row.getBigDecimal("invoiceamount")));
            }
            System.out.printf("开票计划 %s 状态 %s:%s%n", plan.getString("billno"), plan.getString("billstatus"), rows);
        }

        // 下推财务应收单：每个开票计划行一行应收，收款计划每行一条
        List<DynamicObject> receivables = ConvertHost.push(ConvertRule.load("sm_salorder", "ar_finarbill"),
                new Object[]{orderId});
        for (DynamicObject receivable : receivables) {
            System.out.printf("财务应收单 应收金额 %s 到期日 %tF%n", receivable.getBigDecimal("recamount"),
                    receivable.getDate("duedate"));
            for (DynamicObject row : receivable.getDynamicObjectCollection("entry")) {
                System.out.printf("  应收行 数量 %s 基本数量 %s 应收金额 %s 行类型 %s%n", row.getBigDecimal("e_quantity"),
                        row.getBigDecimal("e_baseunitqty"), row.getBigDecimal("e_recamount"),
                        row.getDynamicObject("linetype") == null ? "" : row.getDynamicObject("linetype").getString("number"));
            }
            for (DynamicObject row : receivable.getDynamicObjectCollection("planentity")) {
                System.out.printf("  收款计划 %tF 应收金额 %s%n", row.getDate("planduedate"), row.getBigDecimal("planpricetax"));
            }
        }
    }

    /**
     * Values alternate field key and value. An odd count fails on values[i + 1], and a non-String
     * key fails the cast. The saved object is returned so callers can use it directly as a
     * reference value.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity, true, null);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
