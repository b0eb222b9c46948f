/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data model of a bill form: the bill being edited, its entries and their current rows.
 */
public interface IDataModel {

    /** A header field, or an entry field on the entry's current row. */
    Object getValue(String key);

    /** An entry field on that row (null when the row does not exist). */
    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    /** Adds a row, makes it current and returns its index. */
    int createNewEntryRow(String entryKey);

    /** Empties the entry without row events. */
    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void setDataChanged(boolean dataChanged);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void updateCache();
}
