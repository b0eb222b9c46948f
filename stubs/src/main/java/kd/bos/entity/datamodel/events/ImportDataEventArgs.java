/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.datamodel.events;

/**
 * Data was imported into the model.
 */
public class ImportDataEventArgs {

    private final Object source;

    public ImportDataEventArgs(Object source) {
        this.source = source;
    }

    /** The model the data went into. */
    public Object getSource() {
        return source;
    }
}
