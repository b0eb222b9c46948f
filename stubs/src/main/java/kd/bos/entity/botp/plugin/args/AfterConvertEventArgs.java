/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * After the target bills are made: the targets by entity key and entry key, and the source field
 * properties by source field path.
 */
public class AfterConvertEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
