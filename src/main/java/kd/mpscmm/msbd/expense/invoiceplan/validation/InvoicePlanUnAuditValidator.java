/*
 * Blocks unaudit of invoice plans whose source entry already has a financial receivable bill
 * directly downstream of it. Valid plans are grouped by source entity number and entry key. Each
 * group gets one link-tracker query. For every returned source-entry node, only its immediate
 * target rows are checked against the receivable bill's main table id. The matching entry ids are
 * then mapped back to every plan that points at them, and each of those plans gets an error. Plans
 * that lack an entity, an entry key or a positive bill or entry id are never checked, so they
 * always pass.
 */
package kd.mpscmm.msbd.expense.invoiceplan.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 开票计划反审核时，校验源单分录是否已下推生成财务应收单
 * 校验逻辑：
 * 1. 使用 BFTrackerServiceHelper.loadLinkDownNodes 批量下推追踪
 * 2. 下推结果中存在 T 节点的表定义ID=ar_finarbill，则校验不通过
 */
public class InvoicePlanUnAuditValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(InvoicePlanUnAuditValidator.class);

    /**
     * 财务应收单实体标识
     */
    private static final String AR_FIN_BILL_ENTITY = "ar_finarbill";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        // These are the only fields that validate() and reportErrors() read; a field that is not
        // loaded here is not available on the data entity.
        fields.add("id");
        fields.add("bizbillid");              // 业务单据ID
        fields.add("bizbillentity");          // 业务单据类型
        fields.add("bizbillentry");           // 源单分录标识
        fields.add("bizbillentryid");         // 源单分录ID
        fields.add("bizbillentryseq");        // 源单分录行号
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // ===== 第一步：按 bizbillentity + bizbillentry 分组收集 bizbillid 和 bizbillentryid =====
        Map<String, GroupData> groupMap = new HashMap<>(4);

        // 收集每个 bizbillentryid 对应的 ExtendedDataEntity 供后续报错使用
        Map<Long, List<ExtendedDataEntity>> entryIdToData = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject plan = data.getDataEntity();
            if (plan == null) {
                continue;
            }

            // 获取业务单据类型标识
            String entityNumber = resolveEntityNumber(plan);

            // 获取源单分录标识和分录ID
            String entryKey = plan.getString("bizbillentry");
            long billId = plan.getLong("bizbillid");
            long entryId = plan.getLong("bizbillentryid");

            // 必要信息不全，跳过
            if (entityNumber == null || entityNumber.isEmpty()
                    || entryKey == null || entryKey.isEmpty()
                    || billId <= 0 || entryId <= 0) {
                continue;
            }

            // The composite key keeps one GroupData for each pair of entity and entry table; for
            // example, entity X with entry Y becomes "X|Y", so the tracker can be called once per
            // source entry table.
            String groupKey = entityNumber + "|" + entryKey;
            groupMap.computeIfAbsent(groupKey, k -> new GroupData(entityNumber, entryKey))
                    .add(billId, entryId);
            // This map is keyed by source entry id. Every plan that points at the entry is kept and
            // gets the error.
            entryIdToData.computeIfAbsent(entryId, k -> new ArrayList<>()).add(data);
        }

        if (groupMap.isEmpty()) {
            return;
        }

        // ===== 第二步：先获取财务应收单 TableId（提前验证，避免每次循环都获取） =====
        Long arFinMainTableId = loadArFinMainTableId();
        // When the table definition cannot be loaded, the method returns with no errors, so every
        // plan in the batch passes unchecked; the reason is only logged.
        if (arFinMainTableId == null) {
            return;
        }

        // ===== 第三步：批量下推追踪，判断每组分录下是否已生成过财务应收单 =====
        Set<Long> hitEntryIds = new HashSet<>(8);
        // There is one tracker round trip per distinct entity and entry pair, not one per plan.
        for (GroupData group : groupMap.values()) {
            // Entry ids from different groups go into one set, and reportErrors() looks each of
            // them up in entryIdToData without regard to the group.
            Set<Long> foundEntries = findEntriesWithFinArBill(group, arFinMainTableId);
            hitEntryIds.addAll(foundEntries);
        }

        // ===== 第四步：标记校验不通过 =====
        reportErrors(hitEntryIds, entryIdToData);
    }

    /**
     * 获取业务单据类型标识（bizbillentity 的编码）
     */
    private String resolveEntityNumber(DynamicObject plan) {
        DynamicObject bizEntityObj = plan.getDynamicObject("bizbillentity");
        // The code of the referenced business entity is used as the entity number for the tracker;
        // a null reference yields null, and the plan is skipped by the caller.
        return bizEntityObj != null ? bizEntityObj.getString("number") : null;
    }

    /**
     * 获取财务应收单主表定义ID
     *
     * @return 主表定义ID，获取失败返回 null
     */
    private Long loadArFinMainTableId() {
        // The entity key is passed as both arguments, which selects the main table of the
        // receivable bill rather than one of its entry tables.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(AR_FIN_BILL_ENTITY, AR_FIN_BILL_ENTITY);
        Long mainTableId = tableDefine != null ? tableDefine.getTableId() : null;

        if (mainTableId == null) {
            logger.warn("InvoicePlanUnAuditValidator: 无法加载财务应收单表定义[{}]，跳过校验", AR_FIN_BILL_ENTITY);
        }
        return mainTableId;
    }

    /**
     * 批量下推追踪，判断下推结果节点中是否有财务应收单
     * 使用 loadLinkDownNodes 批量方法，只查询脏关联关系
     *
     * @param group             分组数据（包含所有 bizbillid 和 bizbillentryid）
     * @param arFinMainTableId  财务应收单主表定义ID（提前获取，避免每次循环重复获取）
     * @return 存在财务应收单的 bizbillentryid 集合
     */
    private Set<Long> findEntriesWithFinArBill(GroupData group, Long arFinMainTableId) {
        Set<Long> hitEntryIds = new HashSet<>(8);

        // 创单关联标志：查询脏关联关系
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", "true");

        // 批量查询下推关联关系
        List<BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadLinkDownNodes(
                group.entityNumber,
                group.entryKey,
                group.billIdSet.toArray(new Long[0]),
                group.entryIdList.toArray(new Long[0]),
                option);

        // When the tracker returns nothing, no entry in this group is hit, so none of its plans
        // fail.
        if (downNodes == null || downNodes.isEmpty()) {
            return hitEntryIds;
        }

        for (BFRowLinkDownNode node : downNodes) {
            if (node == null) {
                continue;
            }

            if (hasDirectFinArBill(node, arFinMainTableId)) {
                // The node's own row id is the source entry, which maps back to its plans through
                // entryIdToData.
                Long entryId = node.getRowId().getEntryId();
                // Collecting into a set collapses several nodes that report the same source entry
                // into one hit.
                hitEntryIds.add(entryId);
            }
        }

        return hitEntryIds;
    }

    /**
     * 遍历下推节点的直接下游节点，判断是否存在财务应收单
     * BFRowLinkDownNode.getTNodes() 返回 Map<BFRowId, BFRowLinkDownNode>
     * BFRowId.getMainTableId() 返回实体主表定义ID
     */
    private boolean hasDirectFinArBill(BFRowLinkDownNode node, Long arFinMainTableId) {
        // Only the node's immediate targets are examined; deeper levels of the link tree are not
        // walked.
        Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
        if (tNodes == null || tNodes.isEmpty()) {
            return false;
        }
        for (BFRowLinkDownNode tNode : tNodes.values()) {
            if (tNode == null) {
                continue;
            }
            BFRowId rowId = tNode.getRowId();
            // equals is called on the non-null parameter, so a target row with a null main table
            // id simply does not match, with no exception.
            if (rowId != null && arFinMainTableId.equals(rowId.getMainTableId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标记校验不通过
     */
    private void reportErrors(Set<Long> hitEntryIds, Map<Long, List<ExtendedDataEntity>> entryIdToData) {
        for (Long entryId : hitEntryIds) {
            List<ExtendedDataEntity> datas = entryIdToData.get(entryId);
            // A hit entry that no plan in this batch refers to is ignored.
            if (datas == null) {
                continue;
            }
            for (ExtendedDataEntity data : datas) {
                DynamicObject plan = data.getDataEntity();
                int seq = plan.getInt("bizbillentryseq");
                DynamicObject bizEntityObj = plan.getDynamicObject("bizbillentity");
                // When the entity reference is null, the bill name falls back to an empty string,
                // so building the message never fails on it.
                String billName = bizEntityObj != null ? bizEntityObj.getString("name") : "";
                addErrorMessage(data,
                        ResManager.loadKDString(
                                "开票计划已经生成财务应收，不允许反审核。",
                                "MSBD-W-076682", "mpscmm-msbd-expense",
                                seq,
                                billName));
            }
        }
    }

    /**
     * 分组数据：持有同一 bizbillentity + bizbillentry 的所有 bizbillid 和 bizbillentryid
     */
    private static class GroupData {
        final String entityNumber;
        final String entryKey;
        /**
         * The set removes repeats, because several entries of one bill share the same bill id.
         */
        final Set<Long> billIdSet = new HashSet<>();
        /**
         * The list keeps every entry id in the order added, repeats included; two plans on the
         * same entry add that id twice.
         */
        final List<Long> entryIdList = new ArrayList<>();

        GroupData(String entityNumber, String entryKey) {
            this.entityNumber = entityNumber;
            this.entryKey = entryKey;
        }

        void add(long billId, long entryId) {
            this.billIdSet.add(billId);
            this.entryIdList.add(entryId);
        }
    }
}
