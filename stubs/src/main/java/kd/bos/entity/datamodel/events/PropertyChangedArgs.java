/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field's value changed (or is about to): the field and the changes.
 */
public class PropertyChangedArgs {

    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData... changeSet) {
        this.property = property;
        this.changeSet = changeSet == null ? new ChangeData[0] : changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
