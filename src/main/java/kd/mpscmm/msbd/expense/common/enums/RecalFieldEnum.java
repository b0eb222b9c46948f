/*
 * Lists the recalculable fields, split by comments into entry-level and header-level ones, each
 * pairing a field key with a display name. The name goes through a MultiLangEnumBridge built from
 * default Chinese text, a resource key and the project "mpscmm-msbd-expense", and the instance
 * getName() asks the bridge for it on every call rather than storing a string. The static
 * getName(String) maps a stored field key back to that display name.
 */
package kd.mpscmm.msbd.expense.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * The declaration order here is the order values() returns and the static lookup scans.
 */
public enum RecalFieldEnum {
    // ==分录下字段
	TAXAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("税额", "RecalFieldEnum_0", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_0", "mpscmm-msbd-expense"), "taxamount"), // 税额
    TAXRATEID(new MultiLangEnumBridge(ResManager.loadKDString("税率", "RecalFieldEnum_1", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_1", "mpscmm-msbd-expense"), "taxrateid"), // 税率
    CURTAXAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("税额本位币", "RecalFieldEnum_2", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_2", "mpscmm-msbd-expense"), "curtaxamount"), // 税额本位币
    DISCOUNTAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("折扣额", "RecalFieldEnum_3", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_3", "mpscmm-msbd-expense"), "discountamount"), // 折扣额
    AMOUNTANDTAX(new MultiLangEnumBridge(ResManager.loadKDString("价税合计", "RecalFieldEnum_4", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_4", "mpscmm-msbd-expense"), "amountandtax"), // 价税合计
    CURAMOUNTANDTAX(new MultiLangEnumBridge(ResManager.loadKDString("价税合计本位币", "RecalFieldEnum_5", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_5", "mpscmm-msbd-expense"), "curamountandtax"), // 价税合计本位币
    PRICEANDTAX(new MultiLangEnumBridge(ResManager.loadKDString("含税单价", "RecalFieldEnum_6", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_6", "mpscmm-msbd-expense"), "priceandtax"), // 含税单价
    ACTUALPRICE(new MultiLangEnumBridge(ResManager.loadKDString("实际单价", "RecalFieldEnum_7", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_7", "mpscmm-msbd-expense"), "actualprice"), // 实际单价
    ACTUALTAXPRICE(new MultiLangEnumBridge(ResManager.loadKDString("实际含税单价", "RecalFieldEnum_8", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_8", "mpscmm-msbd-expense"), "actualtaxprice"), // 实际含税单价
    /**
     * Resource keys do not follow declaration order: this entry uses RecalFieldEnum_12 while the
     * header fields use _9 to _11, so when adding a constant pick an unused key and keep it
     * matched to its text.
     */
    INTERCOSTAMT(new MultiLangEnumBridge(ResManager.loadKDString("计成本金额", "RecalFieldEnum_12", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_12", "mpscmm-msbd-expense"), "intercostamt"), // 计成本金额

    // ==表头下字段
    TOTALTAXAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("税额（表头）", "RecalFieldEnum_9", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_9", "mpscmm-msbd-expense"), "totaltaxamount"), // 税额（表头）
    TOTALALLAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("价税总合计（表头）", "RecalFieldEnum_10", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_10", "mpscmm-msbd-expense"), "totalallamount"), // 价税总合计（表头）
    /**
     * The semicolon ends the constant list, so new constants go before it.
     */
    CURTOTALALLAMOUNT(new MultiLangEnumBridge(ResManager.loadKDString("价税总合计本位币（表头）", "RecalFieldEnum_11", "mpscmm-msbd-expense", new Object[0]), "RecalFieldEnum_11", "mpscmm-msbd-expense"), "curtotalallamount"); // 价税总合计本位币（表头）

    /**
     * Replaced by the constructor for every constant, so the null initializer is never seen after
     * class loading.
     */
    private MultiLangEnumBridge bridge = null;

    /**
     * Field key such as "taxamount", matched case-sensitively by the static lookup.
     */
    private String value;

    /**
     * Runs once per constant when the enum class is initialized.
     */
    private RecalFieldEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans every constant for one whose key equals value; "taxrateid" yields TAXRATEID's name,
     * while an unknown or differently cased key such as "TaxAmount" leaves null, and a null
     * argument throws at value.equals.
     */
    public static String getName(String value) {
        String name = null;
        for(RecalFieldEnum fieldEnum : values()) {
            if (value.equals(fieldEnum.getValue())) {
                name = fieldEnum.getName();
                // Keys are all distinct, so stopping at the first match loses nothing.
                break;
            }
        }

        return name;
    }
}
