/*
 * Holds the string keys of the msbd_refconfig form: its header fields, the two organization scope
 * values, and the keys of its entries for entry-point bills, write-back field assignment and
 * recalculation mapping, together with their row buttons and a tab. Every value is a lowercase key
 * except GLOBAL and SINGLE, which the comments list as the two choices under ORG_SCOPE.
 */
package kd.mpscmm.msbd.expense.common.consts;

/**
 * 引用单据配置服务参数常量
 *
 */
public class RefConfigConst {

    //相关字段key
    //表单标识
    public static final String DT = "msbd_refconfig";

    /**
     * 编码
     */
    public static final String NUMBER = "number";

    /**
     * 引用业务对象
     */
    public static final String BIZ_OBJECT = "bizobject";

    /**
     * 应用范围
     */
    public final static String ORG_SCOPE = "orgscope";
    // 1. 全局使用
    public static final String GLOBAL = "GLOBAL";
    // 2. 只限指定组织使用
    public static final String SINGLE = "SINGLE";

    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";

    /**
     * 描述
     */
    public static final String DESCRIPTION = "description";

    /**
     * 是否系统内置
     */
    public static final String IS_PRESET = "ispreset";

    /**
     * 创建人
     */
    public static final String CREATOR = "creator";

    /**
     * 创建时间
     */
    public static final String CREATE_TIME = "createtime";

    /**
     * 适用组织
     */
    public static final String ORG_ENTITY = "orgentity";

    /**
     * Key "org", declared right after the applicable-organization entry key ORG_ENTITY and sharing
     * its comment.
     */
    public static final String ORG = "org";

    /**
     * 单据按钮配置
     */
    //入口单据按钮清单表单
    public static final String REF_ENTITY_DT = "refentity";

    //入口单据标识
    public static final String REF_ENTITY_KEY = "refentitykey";

    /**
     * 入口单据名称
     **/
    public static final String REF_ENTITY_NAME = "refentityname";

    //显示页签
    public static final String SHOW_TAB = "showtab";

    /////////////////////////单据按钮配置分录按钮
    public static final String BTN_REF_DEL_ROW = "refdelrow";

    /**
     * Paired with BTN_REF_DEL_ROW, the add and delete row buttons of the entry-point bill entry
     * under the heading above.
     */
    public static final String BTN_REF_ADD_ROW = "refaddrow";

    /**
     * 回写赋值配置分录表单标识
     **/
    public static final String FIELD_ENTITY_DT = "fieldentity";
    /**
     * Field key, field name and visibility columns of the write-back assignment entry
     * FIELD_ENTITY_DT.
     */
    public static final String FIELD_KEY = "fieldkey";
    public static final String FIELD_NAME = "fieldname";
    public static final String VISIBLE = "visible";


    /**
     * Key of the recalculation entry; by their names CAL_FIELD, BIZ_FIELD and BIZ_FIELD_NAME are
     * its columns, and the two button keys and the tab key after them go with it.
     */
    public static final String RE_CAL_ENTITY_DT = "recalentity";
    public static final String CAL_FIELD = "calfield";
    public static final String BIZ_FIELD = "bizfield";
    public static final String BIZ_FIELD_NAME = "bizfieldname";
    public final static String BTN_ADDROW_RECAL = "addrow_recal";
    public final static String BTN_DELROW_RECAL = "delrow_recal";
    public final static String TAB_RECAL_MAPPING = "tab_recalmapping";
}
