package kd.mpscmm.msbd.expense.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.expense.validation.RefConfigEnableValidator;
import kd.mpscmm.msbd.expense.validation.RefConfigSaveValidator;

/**
 * This save plugin loads the org scope, entity and field mapping entries and registers
 * RefConfigSaveValidator and RefConfigEnableValidator. Fields not added in onPreparePropertys are not loaded for the save.
 */
public class RefConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 组织范围
        fieldKeys.add("orgscope");
        // 组织分录
        fieldKeys.add("orgentity");

        // 业务单据
        fieldKeys.add("refentity");
        // 重算单据
        fieldKeys.add("recalentity");
        // 字段映射关系
        fieldKeys.add("fieldentity");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RefConfigSaveValidator());
        e.addValidator(new RefConfigEnableValidator());
    }
}
