/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * Runs an entity's operation: the plug-ins bound to the key in the metadata ("*" first), their
 * validators, the core operation and the transaction events. A key the entity does not know runs
 * with no plug-ins and changes nothing. Errors of a bill are kept under its primary key (its index
 * when it has none); an exception outside the transaction is not caught.
 */
public class OperationServiceHelper {

    private static final String STATUS = "billstatus";

    private OperationServiceHelper() {
    }

    /** Loads the stored bills by primary key (missing ones are left out) and runs the operation. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return executeOperate(operationKey, entityNumber, BusinessDataServiceHelper.load(pks, type), option);
    }

    /**
     * Host part: runs the operation on the given bills themselves, so ids and status land on them.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        Map<String, List<String>> operations = type.getOperations();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        if (operations.containsKey(operationKey)) {
            List<String> names = new ArrayList<>();
            if (!"*".equals(operationKey) && operations.containsKey("*")) {
                names.addAll(operations.get("*"));
            }
            names.addAll(operations.get(operationKey));
            Map<String, Object> meta = new HashMap<>();
            meta.put("key", operationKey);
            for (String name : names) {
                AbstractOperationServicePlugIn plugIn = create(name);
                plugIn.setBillEntityType(type);
                plugIn.setOperateMeta(meta);
                plugIn.setOperationResult(result);
                plugIn.setOption(opt);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs adds = new AddValidatorsEventArgs();
        plugIns.forEach(p -> p.onAddValidators(adds));

        Map<ExtendedDataEntity, Object> keys = new LinkedHashMap<>();
        for (int i = 0; i < bills.length; i++) {
            Object pk = bills[i].getPkValue();
            keys.put(new ExtendedDataEntity(bills[i]), pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) ? i : pk);
        }
        ExtendedDataEntity[] datas = keys.keySet().toArray(new ExtendedDataEntity[0]);
        for (AbstractValidator validator : adds.getValidators()) {
            validator.setDataEntities(datas);
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(operationKey);
            validator.setOption(opt);
            validator.validate();
            validator.getErrorMessages().forEach((data, messages) ->
                    messages.forEach(message -> result.addErrorMessage(keys.get(data), message)));
        }
        List<ExtendedDataEntity> remaining = new ArrayList<>();
        for (ExtendedDataEntity data : datas) {
            if (!result.getBillErrorMessages().containsKey(keys.get(data))) {
                remaining.add(data);
            }
        }
        if (remaining.isEmpty()) {
            return result;
        }
        DynamicObject[] objs = new DynamicObject[remaining.size()];
        Object[] statuses = new Object[objs.length];
        boolean hasStatus = type.getProperty(STATUS) != null;
        for (int i = 0; i < objs.length; i++) {
            objs[i] = remaining.get(i).getDataEntity();
            statuses[i] = hasStatus ? objs[i].get(STATUS) : null;
        }
        // Rollback here copies and restores the whole in-memory DataStore and puts back each
        // passed bill's billstatus, while the platform rolls back a database transaction.
        Map<String, LinkedHashMap<Object, DynamicObject>> snapshot = DataStore.snapshot();
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objs);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (operations.containsKey(operationKey)) {
                coreOperation(operationKey, entityNumber, objs, hasStatus);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
            plugIns.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            DataStore.restore(snapshot);
            for (int i = 0; i < objs.length; i++) {
                if (hasStatus) {
                    objs[i].set(STATUS, statuses[i]);
                }
                result.addErrorMessage(keys.get(remaining.get(i)), message);
            }
            result.setMessage(message);
            return result;
        }
        for (DynamicObject obj : objs) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, objs);
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void coreOperation(String key, String entity, DynamicObject[] objs, boolean hasStatus) {
        String status = null;
        // The core step is chosen by the operation key string itself, so any key not listed here
        // runs only the plug-ins and saves nothing, while the platform takes the behaviour from
        // the operation type configured for the key.
        switch (key) {
            case "delete":
                for (DynamicObject obj : objs) {
                    DataStore.remove(entity, obj.getPkValue());
                }
                return;
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                return;
        }
        for (DynamicObject obj : objs) {
            if (status != null && hasStatus) {
                obj.set(STATUS, status);
            }
        }
        SaveServiceHelper.save(objs);
    }

    private static AbstractOperationServicePlugIn create(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + className + ": " + e.getMessage(), e);
        }
    }
}
