/*
 * Acquires and queries a data mutex keyed on the current bill's primary key for the "modify"
 * operation. Both public methods first resolve the bill id from the model. A missing or
 * non-positive key short-circuits them: the request reports success and the lookup reports no
 * holder. Lock requests use the fixed group, while the holder lookup asks MutexHelper for the
 * group id mapped to the entity and operation.
 */
package kd.mpscmm.msbd.expense.invoiceplan.servicehelper;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.util.StringUtils;

/**
 * 发票计划表互斥锁辅助类
 * <p>功能：基于当前单据主键的互斥锁申请与持锁人查询</p>
 */
public class InvoicePlanMutexHelper {

    private static final Log log = LogFactory.getLog(InvoicePlanMutexHelper.class);

    /**
     * 互斥锁分组名称
     */
    private static final String MUTEX_GROUP = "default_netctrl";
    /**
     * 互斥锁操作标识
     */
    private static final String MUTEX_OPERATION = "modify";

    /**
     * Only static methods, so no instances.
     */
    private InvoicePlanMutexHelper() {
    }

    /**
     * 申请数据互斥锁令牌
     * <p>基于当前 BillModel 的主键 billId 和实体标识申请互斥令牌。</p>
     * 
     * @param lockView 当前视图
     * @param billModel 当前单据模型
     * @return true-申请到锁，false-未申请到
     */
    public static boolean require(IFormView lockView, IDataModel billModel) {
        String billId = resolveBillId(billModel);
        // A bill with no usable key has nothing to lock, so the caller is let through instead of
        // blocked.
        if (billId == null) {
            return true;
        }

        String entityKey = billModel.getDataEntityType().getName();
        MutexLockInfo lockInfo = new MutexLockInfo(billId, null, MUTEX_GROUP, entityKey, MUTEX_OPERATION, false, null);
        StringBuilder errMsg = new StringBuilder();
        // MutexHelper fills errMsg when the request fails; it is used only in the log line below.
        boolean locked = MutexHelper.require(lockView, lockInfo, errMsg);
        if (!locked) {
            log.info("[InvoicePlanMutex] 申请互斥锁失败, entity={}, billId={}, msg={}", entityKey, billId, errMsg);
        }
        return locked;
    }

    /**
     * 查询当前 BillModel 主单据的互斥锁持锁人 userId
     * <p>按 entityNumber + billId + 互斥锁分组查询持锁人信息</p>
     * 
     * @param billModel 当前单据模型
     * @return 持锁人的 userId，未被持锁或查询异常返回 null
     */
    public static String getLockUserId(IDataModel billModel) {
        String billId = resolveBillId(billModel);
        if (billId == null) {
            return null;
        }
        String entityKey = billModel.getDataEntityType().getName();
        String groupId = MutexHelper.getMutexGroupId(entityKey, MUTEX_OPERATION);
        // A blank mapped group means there is nothing to look up, so no holder is reported.
        if (StringUtils.isBlank(groupId)) {
            return null;
        }
        // Try-with-resources closes the DataMutex; an IOException from the lookup or the close
        // yields null.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = dataMutex.getLockInfo(billId, groupId, entityKey);
            if (lockInfo == null || lockInfo.isEmpty()) {
                return null;
            }
            // Null if the map has no "userid" entry.
            return lockInfo.get("userid");
        } catch (IOException e) {
            log.error("查询主单据互斥锁信息出错: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从 BillModel 中解析当前单据主键 billId
     *
     * @param billModel 当前单据模型
     * @return 主键 billId 字符串；无主键返回 null
     */
    private static String resolveBillId(IDataModel billModel) {
        DynamicObject dataEntity = billModel.getDataEntity();
        if (dataEntity == null) {
            return null;
        }
        Object pkValue = dataEntity.getPkValue();
        // A Long 1001 becomes "1001". An Integer or String key, or 0, becomes null.
        long billId = pkValue instanceof Long ? (Long) pkValue : 0L;
        return billId > 0 ? String.valueOf(billId) : null;
    }

}
