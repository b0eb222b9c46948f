/*
 * Holds the three arguments ResManager.loadKDString needs. The constructor only stores them, and
 * loadKDString passes them through unchanged in the order description, resourceId, systemType.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 说明：多语言枚举桥接，保存默认文本、资源标识和资源工程，
 * 每次取名称时都重新加载文本，使其跟随当前语言。
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    /**
     * @param description 默认文本
     * @param resourceId 资源标识
     * @param systemType 资源工程
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * 说明：按当前语言加载文本
     * @return 文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(this.description, this.resourceId, this.systemType);
    }
}
