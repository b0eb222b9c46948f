/*
 * Gives business bills their expense switches and recalculation setup. The switches come from a
 * classpath properties file loaded once at class initialization, and a JVM system property with
 * the same key takes precedence. getReCalMapping turns the enabled reference configurations of one
 * business entity into a map from expense entity number to (calc field → business field).
 * getSelPropsLst flattens that map into the business fields to load. loadExpsRecords loads the
 * expense records of given bills with the calc fields as extra columns, and getBizFieldValue reads
 * a mapped business field back from a bill.
 */
package kd.mpscmm.msbd.expense.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.expense.common.consts.RefConfigConst;

/**
 * 说明：费用单据辅助类，提供费用参数、费用实体及其重算字段映射和费用记录
 */
public class ExpenseBillHelper {

    /** 费用参数配置文件 */
    private static final String SETTINGS_FILE = "msbd-expense.properties";

    /**
     * When the file is absent the set stays empty, so both switches read false unless a system
     * property sets them.
     */
    private static final Properties SETTINGS = loadSettings();

    private ExpenseBillHelper() {
    }

    /**
     * 说明：费用参数是否启用
     * @return true 启用
     */
    public static boolean getExpenseScmParam() {
        return getSetting("expensescmparam");
    }

    /**
     * 说明：费用重算是否异步
     * @return true 异步
     */
    public static boolean getReCalAsyn() {
        return getSetting("recalasyn");
    }

    /**
     * 说明：业务单据提交时需加载的字段
     * @param entityName 业务单据实体标识
     * @return 字段标识列表，可为 null
     */
    public static List<String> getSelPropsLst(String entityName) {
        // Business fields shared by several expense entities appear once, in first-seen order.
        // With no enabled configuration the result is an empty list.
        Set<String> props = new LinkedHashSet<>();
        for (Map<String, String> fieldMap : getReCalMapping(entityName).values()) {
            props.addAll(fieldMap.values());
        }
        return new ArrayList<>(props);
    }

    /**
     * 说明：业务单据的费用实体及其重算字段映射（启用的引用配置）
     * @param entityName 业务单据实体标识
     * @return 费用实体标识 → (计算字段 → 业务字段)
     */
    public static Map<String, Map<String, String>> getReCalMapping(String entityName) {
        QFilter[] filters = {new QFilter(RefConfigConst.BIZ_OBJECT, "=", entityName),
                new QFilter(RefConfigConst.ENABLE, "=", true)};
        Map<String, Map<String, String>> mapping = new LinkedHashMap<>();
        // Only id and refentity are requested; the nested rows are then read from each refentity
        // row.
        for (DynamicObject config : BusinessDataServiceHelper.load(RefConfigConst.DT, "id,refentity", filters)) {
            for (DynamicObject refEntity : config.getDynamicObjectCollection(RefConfigConst.REF_ENTITY_DT)) {
                DynamicObject expsEntity = refEntity.getDynamicObject(RefConfigConst.REF_ENTITY_KEY);
                // Reference rows without an expense entity are skipped.
                if (expsEntity == null) {
                    continue;
                }
                // Configurations that name the same expense entity merge into one field map. If
                // two of them map the same calc field, the later one overwrites the earlier.
                Map<String, String> fieldMap = mapping.computeIfAbsent(expsEntity.getString("number"),
                        k -> new LinkedHashMap<>());
                for (DynamicObject row : refEntity.getDynamicObjectCollection(RefConfigConst.RE_CAL_ENTITY_DT)) {
                    String calField = row.getString(RefConfigConst.CAL_FIELD);
                    String bizField = row.getString(RefConfigConst.BIZ_FIELD);
                    // Half-filled rows are ignored, so an expense entity with no complete row
                    // still appears with an empty field map.
                    if (!StringUtils.isEmpty(calField) && !StringUtils.isEmpty(bizField)) {
                        fieldMap.put(calField, bizField);
                    }
                }
            }
        }
        return mapping;
    }

    /**
     * 说明：业务单据的费用记录
     * @param expsEntity 费用实体标识
     * @param entityName 业务单据实体标识
     * @param billIds 业务单据ID
     * @param calFields 同时加载的计算字段
     * @return 费用记录
     */
    public static DynamicObject[] loadExpsRecords(String expsEntity, String entityName, Collection<Long> billIds,
            Collection<String> calFields) {
        QFilter[] filters = {new QFilter("bizbillentity", "=", entityName), new QFilter("bizbillid", "in", billIds)};
        // The base columns are loaded for every caller because callers read the status and the
        // bill and entry links. A calc field that repeats one of them is dropped by the set.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billstatus", "bizbillid", "bizbillentryid"));
        fields.addAll(calFields);
        return BusinessDataServiceHelper.load(expsEntity, String.join(",", fields), filters);
    }

    /**
     * 说明：业务字段在业务单据上的值：分录字段取ID为 entryId 的分录行，否则取表头
     * @return 字段值，分录行不存在时为 null
     */
    public static Object getBizFieldValue(MainEntityType bizType, DynamicObject bill, String bizField, long entryId) {
        // A field on an entry type is read from the entry row whose id equals entryId. An unknown
        // field or a header field is read from the bill itself, and entryId is then ignored.
        IDataEntityProperty property = bizType.findProperty(bizField);
        if (property == null || !(property.getParent() instanceof EntryType)) {
            return bill.get(bizField);
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(property.getParent().getName())) {
            if (row.getLong("id") == entryId) {
                return row.get(bizField);
            }
        }
        // null when no row of that entry has id entryId.
        return null;
    }

    private static boolean getSetting(String key) {
        // A system property overrides the file. Any value other than a case-insensitive "true", or
        // a key missing from both, reads as false.
        return Boolean.parseBoolean(System.getProperty(key, SETTINGS.getProperty(key)));
    }

    private static Properties loadSettings() {
        Properties props = new Properties();
        // A missing resource leaves the set empty; an I/O error fails class initialization.
        try (InputStream in = ExpenseBillHelper.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return props;
    }
}
