/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Base of validators. The host hands over the bills, the entity key, the operation key and the
 * option, then calls {@link #validate()}; each {@link #addErrorMessage} fails that bill.
 */
public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public AbstractValidator() {
    }

    public abstract void validate();

    /** The fields this validator needs loaded; a new mutable set to add to. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host part. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** Host part. */
    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Host part. */
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Host part. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Records an error for that bill; the bill fails the operation. */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        List<String> messages = errors.get(dataEntity);
        if (messages == null) {
            messages = new ArrayList<>();
            errors.put(dataEntity, messages);
        }
        messages.add(message);
    }

    /** Host part: the bills with errors, each with its messages in the order added. */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errors;
    }
}
