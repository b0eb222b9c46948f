/*
 * Checks each reference configuration bill before save for required child data: organization rows
 * when the scope is SINGLE, at least one reference entity row, field mapping rows under every
 * reference entity row, and tax recalculation mapping rows where the reference entity number is
 * msbd_tradingtaxrecord. The checks do not stop one another, so one bill can collect several error
 * messages.
 */
package kd.mpscmm.msbd.expense.validation;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 引用配置保存校验器
 * 1.验证用户是否选择了引用实体
 * 2.当适用组织范围为单个组织时，判断适用组织是否维护
 */
public class RefConfigSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject refConfigBill = data.getDataEntity();
            // Only the SINGLE scope needs organization rows; any other scope value, including
            // null, passes this check.
            if ("SINGLE".equals(refConfigBill.getString("orgscope"))
                    && (refConfigBill.getDynamicObjectCollection("orgentity") == null || refConfigBill.getDynamicObjectCollection("orgentity").isEmpty())){
                this.addErrorMessage(data, ResManager.loadKDString("请先维护适用组织范围。", "RefConfigValidator_4", "mpscmm-msbd-expense"));
            }
            DynamicObjectCollection refEntity = refConfigBill.getDynamicObjectCollection("refentity");
            if (refEntity == null || refEntity.isEmpty()) {
                this.addErrorMessage(data, ResManager.loadKDString("请先维护引用实体。", "BOS-EXT-SCMC-W-216833", "mpscmm-msbd-expense"));
            } else {
                // Each row lacking field mappings adds its own message, so two such rows give the
                // same message twice.
                for (DynamicObject refEntityItem : refEntity) {
                    DynamicObjectCollection fieldEntity = refEntityItem.getDynamicObjectCollection("fieldentity");
                    if (fieldEntity == null || fieldEntity.isEmpty()) {
                        this.addErrorMessage(data, ResManager.loadKDString("请先维护引用实体字段。", "BOS-EXT-SCMC-W-404456", "mpscmm-msbd-expense"));
                    }
                    DynamicObject refentitykey = refEntityItem.getDynamicObject("refentitykey");
                    // The field check above has already run for this row, so a row with no
                    // reference entity is still reported for missing fields but skips the tax
                    // record check.
                    if ( refentitykey == null) {
                        continue;
                    }
                    String refEntityKeyValue = refentitykey.getString("number");
                    DynamicObjectCollection reCalEntity = refEntityItem.getDynamicObjectCollection("recalentity");
                    if ("msbd_tradingtaxrecord".equals(refEntityKeyValue) && (reCalEntity == null || reCalEntity.isEmpty())) {
                        this.addErrorMessage(data, ResManager.loadKDString("引用实体为“交易税金记录”时，“税额重算字段映射”必填，请先维护税额重算字段映射。", "BOS-EXT-SCMC-W-014731", "mpscmm-msbd-expense"));
                    }
                }

            }

        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the scope and the child collections that validate reads to the fields the framework
        // loads for each bill.
        Set<String> propertys = super.preparePropertys();
        propertys.add("orgscope");
        propertys.add("orgentity");
        propertys.add("refentity");
        propertys.add("recalentity");
        propertys.add("fieldentity");
        return propertys;
    }
}
