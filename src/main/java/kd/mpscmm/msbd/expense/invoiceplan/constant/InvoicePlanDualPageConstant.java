package kd.mpscmm.msbd.expense.invoiceplan.constant;

import java.math.BigDecimal;

/**
 *
 * describe: 开票计划双页面常量定义
 *
 **/
public class InvoicePlanDualPageConstant {
    // 开票计划实体编码
    public static final String INVOICEPLAN_ENTITY_ID = "msbd_invoiceplan";

    // 开票计划分录Key
    public static final String INVOICEPLAN_ENTRY_KEY = "invoiceplanentry";
    // 默认分录容器key
    public static final String DEFAULT_CONTAINER_KEY = "invoiceplanpanel";
    // 默认监听分录Key
    public static final String DEFAULT_LISTEN_ENTRY_KEY = "billentry";
    // 默认页面Key
    public static final String DEFAULT_PANEL_KEY = "invoiceplanadvconap";

    // 结果Key
    public static final String CACHE_RESULT_KEY = "invoiceplan_result";
    // 开票计划缓存中转key
    public static final String OPTION_CACHE_KEY = "invoiceplan_option_cache";
    // 来源参数key
    public static final String SOURCE_PARAM = "billopen";
    // 当前开票计划对应的单据分录Key
    public static final String CACHE_BILL_ENTRY_KEY = "invoiceplan_billentrykey";
    // 当前开票计划对应的单据分录ID
    public static final String CACHE_FOCUS_ENTRY_ID_KEY = "invoiceplan_focus_entryid";

    /**************************************** 开票计划分录字段 ********************************************/
    // 开票日期
    public static final String INVOICEDATE = "invoicedate";
    // 开票比例
    public static final String INVOICERATE = "invoicerate";
    // 计划开票金额
    public static final String INVOICEAMOUNT = "invoiceamount";
    // WBS
    public static final String WBS = "wbs";
    // 里程碑
    public static final String MILEPOST = "milepost";

    /**************************************** 开票计划主单字段 ********************************************/
    // 项目
    public static final String PROJECT = "project";
    // 是否锁价
    public static final String ISLOCKED = "islocked";
    // 是否预付款
    public static final String ISPREPAYMENT = "isprepayment";
    // 收款关联金额
    public static final String ARJOINAMOUNT = "arjoinamount";
    // 累计收款金额
    public static final String RECAMOUNT = "recamount";
    // 累计开票金额
    public static final String INVOICEDAMOUNT = "invoicedamount";
    // 销售组织
    public static final String ORG = "org";
    // 单据号
    public static final String BILLNO = "billno";
    // 创建时间
    public static final String CREATETIME = "createtime";
    // 源单实体
    public static final String BIZBILLENTITY = "bizbillentity";
    // 源单编号
    public static final String BIZBILLNO = "bizbillno";
    // 源单Id
    public static final String BIZBILLID = "bizbillid";
    // 源单分录编码
    public static final String BIZBILLENTRY = "bizbillentry";
    // 源单分录序号
    public static final String BIZBILLENTRYSEQ = "bizbillentryseq";
    // 源单分录ID
    public static final String BIZBILLENTRYID = "bizbillentryid";
    // 含税金额
    public static final String AMOUNTANDTAX = "amountandtax";
    // 币种
    public static final String CURRENCY = "currency";
    // 金额
    public static final String AMOUNT = "amount";
    // 税额
    public static final String TAXAMOUNT = "taxamount";
    // 单据状态
    public static final String BILLSTATUS = "billstatus";

    // 业务WBS源实体标识
    public static final String BIZ_WBS_SRC_ENTITY = "bizwbssrcenitiy";

    // 出货开票方式
    public static final String SHIPMENTINVOICE = "shipmentinvoice";
    // 仅出货
    public static final String SHIPMENTINVOICE_ONLYSHIPMENT = "A";
    // 仅发票
    public static final String SHIPMENTINVOICE_ONLYINVOICE = "B";
    // 出货/发票
    public static final String SHIPMENTINVOICE_BOTH = "C";

    // 开票计划类型
    public static final String BILLINGPLANTYPE = "billingplantype";
    // WBS里程碑
    public static final String BILLINGPLANTYPE_WBS_MILESTONE = "A";
    // 交货开票计划
    public static final String BILLINGPLANTYPE_DELIVERY = "B";

    /*************************************** 关闭状态 **********************************************/
    // 关闭状态（未关闭）
    public static final String CLOSESTATUS_UNCLOSE = "A";
    // 关闭状态（关闭）
    public static final String CLOSESTATUS_CLOSE = "B";
    // 关闭状态字段
    public static final String CLOSESTATUS = "closestatus";
    // 行关闭状态
    public static final String ROWCLOSESTATUS = "rowclosestatus";

    // 开票比例最大值
    public static final BigDecimal MAX_INVOICE_RATE_SUM = BigDecimal.valueOf(100);

    // 结算币种字段
    public static final String SETTLECURRENCY = "settlecurrency";

    // 默认开票比例值
    public static final BigDecimal DEFAULT_INVOICE_RATE
            = InvoicePlanDualPageConstant.MAX_INVOICE_RATE_SUM;

    // 金额精度
    public static final String AMTPRECISION = "amtprecision";
    // 价格精度
    public static final String PRICEPRECISION = "priceprecision";

    // 预览模式
    public static final String PREVIEW_MODE_PARAM = "previewmode";

}
