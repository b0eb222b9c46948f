/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * Base of convert plug-ins. The host sets the rule and the source and target entity types.
 * Every event does nothing here.
 */
public class AbstractConvertPlugIn {

    private ConvertRule rule;
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    public AbstractConvertPlugIn() {
    }

    public ConvertRule getRule() {
        return rule;
    }

    /** Host part. */
    public void setRule(ConvertRule rule) {
        this.rule = rule;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    /** Host part. */
    public void setSrcMainType(MainEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** Host part. */
    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
