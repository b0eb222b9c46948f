/*
 * Operation plugin that only attaches SalProjectBizChangeValidator to the validator list of the
 * operations it is bound to, before those operations run.
 */
package kd.mpscmm.msbd.expense.invoiceplan.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.expense.invoiceplan.validation.SalProjectBizChangeValidator;

/**
 * 销售单据操作插件，注册销售单据业务类型变更校验器 SalProjectBizChangeValidator
 */
public class SalProjectBizChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new SalProjectBizChangeValidator());
    }

}
