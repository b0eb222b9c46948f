/*
 * Rejects saving reference configurations when a business object and reference entity pair would
 * be claimed by a second configuration. validate first collects the business object numbers of the
 * batch. It then loads the enabled msbd_refconfig records for them through
 * queryAllEnableRefConfigWithEntry and indexes each record's id under a key built by
 * buildCompositeKey. Next it walks each bill's reference entity rows against that index, adding an
 * error on the first clash and otherwise registering the bill's own id, so bills later in the same
 * batch are also checked against earlier ones. preparePropertys lists the fields that validate
 * reads.
 */
package kd.mpscmm.msbd.expense.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 引用配置保存时根据启用的状态校验
 * 1.同一个业务对象只能存在一条启用状态的记录
 */
public class RefConfigEnableValidator extends AbstractValidator {
    /**
     * Logger
     */
    private static final Log logger = LogFactory.getLog(RefConfigEnableValidator.class);

    /**
     * Runs in two passes over the same batch: the first gathers business object numbers for the
     * database query, and the second compares each bill against the map built from that query's
     * result, so the query must finish before any bill is compared.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Business object numbers of the batch; the set drops duplicates, and bills with no
        // business object add nothing, so several bills for one object cause a single query term.
        Set<String> bizObjectKeys = new HashSet<>(8);
        for (ExtendedDataEntity data : datas) {
            DynamicObject refConfigBill = data.getDataEntity();
            DynamicObject bizObject = refConfigBill.getDynamicObject("bizobject");
            if (bizObject != null)
                bizObjectKeys.add(bizObject.getString("number"));
        }
        // If no bill in the batch has a business object, nothing is queried and this validator
        // adds no error.
        if (!bizObjectKeys.isEmpty()) {

            // Maps a key such as "A#X" to the id of the configuration that holds it; a later put
            // for the same key overwrites the earlier one, so the last id seen wins.
            Map<String, Long> compositeKeyAndConfig = new HashMap<>(8);
            DynamicObjectCollection dbEnabledConfigs = queryAllEnableRefConfigWithEntry(bizObjectKeys);
            if (dbEnabledConfigs != null) {
                for (DynamicObject config : dbEnabledConfigs) {
                    // A configuration with several reference entity rows can come back as several
                    // rows sharing one id, each adding its own key.
                    String bizObjectNumber = config.getString("bizobject.number");
                    String refEntityKey = config.getString("refentity.refentitykey");
                    Long configId = config.getLong("id");
                    // Rows lacking either part are ignored, so an enabled configuration without
                    // reference entities blocks nothing here.
                    if (!StringUtils.isEmpty(bizObjectNumber) && !StringUtils.isEmpty(refEntityKey)) {
                        String compositeKey = this.buildCompositeKey(bizObjectNumber, refEntityKey);
                        compositeKeyAndConfig.put(compositeKey, configId);
                    }
                }
            }

            // 按业务对象和引用实体检查与数据库及当前批次中已启用配置的冲突
            for (ExtendedDataEntity data : datas) {
                DynamicObject refConfigBill = data.getDataEntity();
                DynamicObject bizObject = refConfigBill.getDynamicObject("bizobject");
                DynamicObjectCollection refEntities = refConfigBill.getDynamicObjectCollection("refentity");
                // Bills without a business object or without reference entity rows are skipped
                // entirely and never registered in the map.
                if (bizObject != null && refEntities != null && !refEntities.isEmpty()) {
                    // A missing id is taken as 0, so the equals comparison below never runs on
                    // null.
                    Long id = Optional.ofNullable(refConfigBill.getLong("id")).orElse(0L);
                    String bizObjectNumber = bizObject.getString("number");
                    for (DynamicObject refEntity : refEntities) {
                        DynamicObject refEntityObject = refEntity.getDynamicObject("refentitykey");
                        // Rows with no reference entity, or one whose number is empty, build no
                        // key and cannot clash.
                        if (refEntityObject == null) {
                            continue;
                        }
                        String refEntityKey = refEntityObject.getString("number");
                        if (StringUtils.isEmpty(refEntityKey)) {
                            continue;
                        }
                        String compositeKey = this.buildCompositeKey(bizObjectNumber, refEntityKey);
                        Long existConfigId = compositeKeyAndConfig.get(compositeKey);
                        // A clash exists only when the key is held by a different id; a bill
                        // re-saving its own enabled record finds its own id and passes. Example:
                        // the map holds "A#X" mapped to 100, so bill 100 with X passes and bill 0
                        // with X gets the error.
                        if (existConfigId != null && !id.equals(existConfigId)) {
                            String errorMsg = ResManager.loadKDString("同一个业务对象只能存在一条可用状态的记录。", "SM-P-148053", "mpscmm-msbd-expense");
                            this.addErrorMessage(data, errorMsg);
                            // Stops at the first clash so each bill gets at most one such message;
                            // this bill's remaining keys are then not registered.
                            break;
                        } else {
                            // Registering the key under this bill's id lets a later bill in the
                            // batch that uses the same key under a different id be rejected.
                            compositeKeyAndConfig.put(compositeKey, id);
                        }
                    }
                }
            }

        }
    }

    /**
     * 构建复合键
     */
    private String buildCompositeKey(String bizObjectNumber, String refEntityKey) {
        // The "#" separator joins the two numbers, so business object "A" with reference entity
        // "X" gives "A#X", the same form used for database rows and batch rows.
        return bizObjectNumber + "#" + refEntityKey;
    }

    /**
     * 检查启用配置与数据库已启用配置的冲突
     */
    private void checkDatabaseConflicts(ExtendedDataEntity[] datas, DynamicObjectCollection dbEnabledConfigs) {
        // 将数据库中的启用配置按配置ID分组，以便统一判断
        Map<Long, DbConfigInfo> dbConfigsById = groupDbConfigsById(dbEnabledConfigs);

        String errorMsg = ResManager.loadKDString("同一个业务对象只能存在一条可用状态的记录。", "SM-P-148053", "mpscmm-msbd-expense");

        // 逐个启用配置进行冲突检查
        for (ExtendedDataEntity data : datas) {
            DynamicObject enabledConfig = data.getDataEntity();
            DynamicObject bizObject = enabledConfig.getDynamicObject("bizobject");
            if (bizObject == null) {
                continue;
            }
            Long currentId = enabledConfig.getLong("id");
            String bizObjectNumber = bizObject.getString("number");
            String orgScope = enabledConfig.getString("orgscope");

            // 检查与数据库中已启用配置的冲突
            for (Map.Entry<Long, DbConfigInfo> entry : dbConfigsById.entrySet()) {
                Long dbId = entry.getKey();
                DbConfigInfo dbConfigInfo = entry.getValue();
                // 跳过自身
                if (currentId.equals(dbId)) {
                    continue;
                }
                // 检查业务对象是否相同
                if (!bizObjectNumber.equals(dbConfigInfo.bizObjectNumber)) {
                    continue;
                }
                String dbOrgScope = dbConfigInfo.orgScope;
                // 数据库中存在全局范围的配置，则启用冲突
                if ("GLOBAL".equals(dbOrgScope)) {
                    logger.error("数据库中有全局范围的启用配置,DB配置ID = {} ，本次启用的配置ID = {} ，启用失败。", dbId, currentId);
                    setErrorForBizObject(data, errorMsg);
                    break;
                }
                // 数据库中存在单个组织范围的配置，且当前提交是全局范围
                if ("SINGLE".equals(dbOrgScope) && "GLOBAL".equals(orgScope)) {
                    logger.error("数据库中存在单个组织范围的启用配置，本次提交不能是全局范围，DB配置ID = {}，本次配置ID = {}", dbId, currentId);
                    setErrorForBizObject(data, errorMsg);
                    break;
                }
                // 两者都是单个组织范围，需要检查组织是否相同
                if ("SINGLE".equals(dbOrgScope) && "SINGLE".equals(orgScope)) {
                    DynamicObjectCollection orgCollection = enabledConfig.getDynamicObjectCollection("orgentity");
                    if (orgCollection != null && dbConfigInfo.orgIds != null && !dbConfigInfo.orgIds.isEmpty()) {
                        if (hasSameOrganization(orgCollection, dbConfigInfo.orgIds)) {
                            logger.error("数据库中存在相同业务对象和组织的启用配置，DB配置ID = {}，本次配置ID = {}，启用失败。",
                                    dbId, currentId);
                            setErrorForBizObject(data, errorMsg);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查组织是否相同
     */
    private boolean hasSameOrganization(DynamicObjectCollection orgCollection, Set<Long> dbOrgIds) {
        for (DynamicObject orgRow : orgCollection) {
            DynamicObject org = orgRow.getDynamicObject("org");
            if (org != null) {
                Long orgId = org.getLong("id");
                if (dbOrgIds.contains(orgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 为业务对象设置错误信息
     */
    private void setErrorForBizObject(ExtendedDataEntity data, String errorMessage){
        // 将错误信息添加到当前数据实体中
        this.addErrorMessage(data, errorMessage);
    }

    /**
     * 查询所有启用的状态的引用配置(包括引用实体)
     * @param bizObjectKeys 业务对象number
     */
    private DynamicObjectCollection queryAllEnableRefConfigWithEntry(Set<String> bizObjectKeys) {

        // Only the id and the two values used to build keys are selected. Both filters apply
        // together, keeping enabled records whose business object number is in the given set.
        String selectFields = "id,bizobject.number,refentity.refentitykey";
        // 过滤条件
        // 1、业务对象在bizObjectKeys中
        // 2、启用状态
        QFilter bizObject = new QFilter("bizobject.number", "in", bizObjectKeys);
        QFilter enable = new QFilter("enable", "=", true);
        return QueryServiceHelper.query("msbd_refconfig", selectFields, new QFilter[]{bizObject, enable});
    }

    /**
     * 查询所有启用的状态的引用配置(不包括引用实体)
     * @param bizObjectKeys 业务对象number
     */
    private DynamicObjectCollection queryAllEnableRefConfig(Set<String> bizObjectKeys) {

        String selectFields = "id,bizobject.number,bizobject,orgscope,orgentity.org";
        // 过滤条件
        // 1、业务对象在bizObjectKeys中
        // 2、启用状态
        QFilter bizObject = new QFilter("bizobject.number","in", bizObjectKeys);
        QFilter enable = new QFilter("enable", "=", true);
        return QueryServiceHelper.query("msbd_refconfig", selectFields, new QFilter[]{bizObject, enable});
    }


    /**
     * 查询所有启用的状态的引用配置
     */
    @Deprecated
    private DynamicObjectCollection queryAllEnableRefConfigNoEntry(Set<String> bizObjectKeys) {

        String selectFields = "id,bizobject.number,refentity.refentitykey";
        // 过滤条件
        // 1、业务对象在bizObjectKeys中
        // 2、启用状态
        QFilter bizObject = new QFilter("bizobject.number","in", bizObjectKeys);
        QFilter enable = new QFilter("enable", "=", true);
        return QueryServiceHelper.query("msbd_refconfig", selectFields, new QFilter[]{bizObject, enable});
    }

    /**
     * 按配置ID分组数据库中的启用配置
     */
    private Map<Long, DbConfigInfo> groupDbConfigsById(DynamicObjectCollection dbConfigs) {
        Map<Long, DbConfigInfo> grouped = new HashMap<>();
        for (DynamicObject dbConfig : dbConfigs) {
            Long configId = dbConfig.getLong("id");
            String bizObjectNumber = dbConfig.getString("bizobject");
            String orgScope = dbConfig.getString("orgscope");
            Long orgId = dbConfig.getLong("orgentity.org");
            DbConfigInfo configInfo = grouped.computeIfAbsent(configId, k -> new DbConfigInfo(
                    configId, bizObjectNumber, orgScope, new HashSet<>()
            ));

            if ("SINGLE".equals(orgScope)) {
                configInfo.orgIds.add(orgId);
            }
        }
        return grouped;
    }

    /**
     * 数据库配置信息
     */
    private static class DbConfigInfo {
        Long id;
        String bizObjectNumber;
        String orgScope;
        Set<Long> orgIds;  // 当orgScope为SINGLE时有效

        public DbConfigInfo(Long id, String bizObjectNumber, String orgScope, Set<Long> orgIds) {
            this.id = id;
            this.bizObjectNumber = bizObjectNumber;
            this.orgScope = orgScope;
            this.orgIds = orgIds;
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds to the framework's field list the properties validate reads from each bill, such as
        // the business object, its number and the reference entity key, so they are present on the
        // data entities.
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("orgscope");
        propertys.add("orgentity");
        propertys.add("org");
        propertys.add("bizobject");
        propertys.add("enable");
        propertys.add("number");
        propertys.add("refentitykey");
        return propertys;
    }
}
