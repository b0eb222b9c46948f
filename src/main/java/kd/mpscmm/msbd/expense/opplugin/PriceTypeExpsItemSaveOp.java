/*
 * Runs before the save transaction of a price type expense item; a null or non-save key returns at
 * once, and on save it fetches the data entities without using them.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 价格类型费用项目保存操作插件
 */
public class PriceTypeExpsItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String key = args.getOperationKey();
        if (key == null) {
            return;
        }
        if ("save".equals(key)) {
            args.getDataEntities();
        }
    }
}
