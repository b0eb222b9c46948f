package kd.mpscmm.msbd.common.enums;

/**
 * 说明：业务关闭状态枚举（A 未关闭）
 */
public enum BizCloseStatusEnum {
    // 未关闭
    UNCLOSE("A");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 说明：状态值，即写入 closestatus 字段的值
     * @return 状态值
     */
    public String getValue() {
        return this.value;
    }
}
