/*
 * Runs before the save transaction of a calculation type; a null or non-save operation key returns
 * at once, and on save it walks the bills being saved.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 计算类型保存操作插件
 */
public class CalcTypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String key = args.getOperationKey();
        if (key == null) {
            return;
        }
        if ("save".equals(key)) {
            DynamicObject[] bills = args.getDataEntities();
            for (DynamicObject object : bills) {

            }
        }
    }
}
