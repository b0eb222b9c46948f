package kd.mpscmm.msbd.common.enums;

/**
 * 说明：单据状态枚举（A 暂存、B 已提交、C 已审核）
 */
public enum BillStatusEnum {
    // 暂存
    SAVE("A"),
    // 已提交
    SUBMIT("B"),
    // 已审核
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 说明：状态值，即写入 billstatus 字段的值
     * @return 状态值
     */
    public String getValue() {
        return this.value;
    }
}
