/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The model of a bill form.
 */
public class BillModel implements IDataModel {

    private boolean fromImport;
    private boolean fromWebApi;

    /** Whether the current changes come from an import. */
    public boolean isFromImport() {
        return fromImport;
    }

    /** Host part. */
    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    /** Whether the current changes come from the web API. */
    public boolean isFromWebApi() {
        return fromWebApi;
    }

    /** Host part. */
    public void setFromWebApi(boolean fromWebApi) {
        this.fromWebApi = fromWebApi;
    }

    @Override
    public Object getValue(String key) {
        throw notYet();
    }

    @Override
    public Object getValue(String key, int row) {
        throw notYet();
    }

    @Override
    public void setValue(String key, Object value) {
        throw notYet();
    }

    @Override
    public void setValue(String key, Object value, int row) {
        throw notYet();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        throw notYet();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        throw notYet();
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        throw notYet();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        throw notYet();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        throw notYet();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        throw notYet();
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        throw notYet();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        throw notYet();
    }

    @Override
    public DynamicObject getDataEntity() {
        throw notYet();
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        throw notYet();
    }

    @Override
    public MainEntityType getDataEntityType() {
        throw notYet();
    }

    @Override
    public void updateCache() {
        throw notYet();
    }

    private static UnsupportedOperationException notYet() {
        return new UnsupportedOperationException("stand-in: not yet");
    }
}
