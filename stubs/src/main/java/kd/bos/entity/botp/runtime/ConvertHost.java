/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.ConvertRule;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Host part: pushes source bills to target bills by a conversion rule and records the links
 * (source entry row to target row) in the data store.
 */
public final class ConvertHost {

    /** Host part: the data store entity of the link records. */
    public static final String LINK_ENTITY = "botp_link";
    private static final String[] LINK_FIELDS = {"sentity", "sentry", "sbillid", "sentryid", "tentity", "tbillid", "tentryid"};

    private ConvertHost() {
    }

    /**
     * Host part: one target bill per source bill, one target entry row per source entry row; the
     * plug-ins' exceptions fail the push before anything is saved. Returns the saved target bills.
     */
    public static List<DynamicObject> push(ConvertRule rule, Object[] sourceBillIds) {
        MainEntityType src = EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
        MainEntityType tgt = EntityMetadataCache.getDataEntityType(rule.getTargetEntityNumber());
        String srcEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
        String tgtEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String name : rule.getPlugins()) {
            AbstractConvertPlugIn plugIn;
            try {
                plugIn = (AbstractConvertPlugIn) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + ": " + e, e);
            }
            plugIn.setRule(rule);
            plugIn.setSrcMainType(src);
            plugIn.setTgtMainType(tgt);
            plugIns.add(plugIn);
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        plugIns.forEach(p -> p.afterBuildQueryParemeter(queryArgs));
        Set<String> fields = new LinkedHashSet<>();
        fields.add(srcEntry + ".id");
        fields.addAll(rule.getFieldMap().values());
        fields.addAll(queryArgs.getSrcFields());
        // Fields the source entity does not have are left out.
        fields.removeIf(path -> !has(src, path));

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        Map<DynamicObject, DynamicObject> rowSources = new IdentityHashMap<>();
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> srcBillIds = new ArrayList<>();
        for (Object billId : sourceBillIds) {
            DynamicObjectCollection rows = QueryServiceHelper.query(src.getName(), String.join(",", fields),
                    new QFilter[]{new QFilter("id", "=", billId)}, srcEntry + ".seq asc");
            if (rows.isEmpty()) {
                continue;
            }
            DynamicObjectType rowType = rows.getDynamicObjectType();
            fields.forEach(path -> fldProperties.put(path, rowType.getProperty(path)));
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(tgt.getName(), true, null);
            for (DynamicObject srcRow : rows) {
                DynamicObject row = bill.getDynamicObjectCollection(tgtEntry).addNew();
                for (Map.Entry<String, String> map : rule.getFieldMap().entrySet()) {
                    if (fields.contains(map.getValue())) {
                        (tgt.getProperty(map.getKey()) != null ? bill : row).set(map.getKey(), srcRow.get(map.getValue()));
                    }
                }
                ExtendedDataEntity rowData = new ExtendedDataEntity(row);
                rowData.setValue("ConvertSource", Collections.singletonList(srcRow));
                set.add(tgtEntry, rowData);
                rowSources.put(row, srcRow);
            }
            set.add(tgt.getName(), new ExtendedDataEntity(bill));
            bills.add(bill);
            srcBillIds.add(billId);
        }
        if (bills.isEmpty()) {
            return bills;
        }
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(set, fldProperties);
        plugIns.forEach(p -> p.afterConvert(convertArgs));
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));

        DynamicObjectType linkType = linkType();
        String srcIdField = rule.getFieldMap().entrySet().stream().filter(m -> m.getValue().equals(srcEntry + ".id"))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            for (DynamicObject row : bill.getDynamicObjectCollection(tgtEntry)) {
                DynamicObject srcRow = rowSources.get(row);
                // A row a plug-in added (a copy) is linked through the field the rule fills with the
                // source row's id.
                Object srcEntryId = srcRow != null ? srcRow.get(srcEntry + ".id")
                        : srcIdField == null ? null : row.get(srcIdField);
                if (srcEntryId != null && !Long.valueOf(0L).equals(srcEntryId)) {
                    Object[] values = {src.getName(), srcEntry, srcBillIds.get(i), srcEntryId,
                        tgt.getName(), bill.getPkValue(), row.getPkValue()};
                    DynamicObject link = new DynamicObject(linkType);
                    link.set("id", DBServiceHelper.genGlobalLongId());
                    for (int k = 0; k < LINK_FIELDS.length; k++) {
                        link.set(LINK_FIELDS[k], values[k]);
                    }
                    DataStore.put(link);
                }
            }
        }
        return bills;
    }

    private static boolean has(MainEntityType type, String path) {
        String[] segs = path.split("\\.");
        IDataEntityProperty first = type.findProperty(segs[0]);
        return first instanceof EntryProp ? segs.length > 1 && type.findProperty(segs[1]) != null : first != null;
    }

    private static DynamicObjectType linkType() {
        DynamicObjectType type = new DynamicObjectType(LINK_ENTITY, "单据关联");
        type.addProperty(new DynamicProperty("id", "主键", "long", null, null));
        for (String field : LINK_FIELDS) {
            type.addProperty(new DynamicProperty(field, field, field.endsWith("id") ? "long" : "text", null, null));
        }
        return type;
    }
}
