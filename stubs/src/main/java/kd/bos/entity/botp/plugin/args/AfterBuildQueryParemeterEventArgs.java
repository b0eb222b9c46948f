/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets convert plug-ins ask for extra source fields to be queried.
 */
public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldPath) {
        if (fieldPath != null && !srcFields.contains(fieldPath)) {
            srcFields.add(fieldPath);
        }
    }

    /** Host part: the source fields asked for, in order, without duplicates. */
    public List<String> getSrcFields() {
        return srcFields;
    }
}
