/*
 * Maps a sales order or sales contract entity name to the path of its business type field, then
 * uses that path to test whether a bill carries the project-sales business type. Contracts keep
 * the business type under type.biztype and orders keep it directly under biztype. Any other entity
 * gets an empty path, which isProjectSalBizType treats as not project sales.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票计划-业务类型Helper。
 * <p>不同单据业务类型存储字段不一致，这里统一封装
 */
public class InvoicePlanBizTypeHelper {

    private static final String PROJECT_SAL_BIZTYPE = "250";
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    private static final String ENTITY_XS_SAL_ORDER = "sm_xssalorder";
    private static final String ENTITY_XS_SAL_CONTRACT = "conm_xsalcontract";

    private InvoicePlanBizTypeHelper() {
    }

    /**
     * 根据实体类型名获取对应单据的业务类型字段
     *
     * @param entityName 来源单实体类型名
     * @return 业务类型字段路径（如 biztype 或 type.biztype），如果没有则返回空字符串
     */
    public static String getBizTypeField(String entityName) {
        if (entityName == null) {
            return "";
        }
        // Matching is exact and case-sensitive, so an entity name that differs only in case falls
        // through to the default empty path.
        switch (entityName) {
            case ENTITY_SAL_CONTRACT:
            case ENTITY_XS_SAL_CONTRACT:
                return "type.biztype";
            case ENTITY_SAL_ORDER:
            case ENTITY_XS_SAL_ORDER:
                return "biztype";
            default:
                return "";
        }
    }

    /**
     * 判断单据的业务类型是否是项目销售
     *
     * @param bill       来源单；可为空，为空时返回false
     * @param entityName 来源单实体类型名
     * @return true-项目销售业务类型
     */
    public static boolean isProjectSalBizType(DynamicObject bill, String entityName) {
        if (bill == null) {
            return false;
        }
        String bizTypeField = getBizTypeField(entityName);
        if (bizTypeField.isEmpty()) {
            return false;
        }
        DynamicObject bizType = bill.getDynamicObject(bizTypeField);
        if (bizType == null) {
            return false;
        }
        // The referenced business type's number must equal PROJECT_SAL_BIZTYPE exactly; a null
        // number also gives false.
        return PROJECT_SAL_BIZTYPE.equals(bizType.getString("number"));
    }
}
