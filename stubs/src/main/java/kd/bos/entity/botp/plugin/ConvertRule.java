/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.LinkEntityPolicy;

/**
 * A conversion rule: source and target entities, the entry link, the target field to source field
 * map and the convert plug-in classes. The name of this type is invented: the project never names it.
 */
public class ConvertRule {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();
    private final Map<String, String> fieldMap = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    /** Host part. */
    public void setLinkEntityPolicy(LinkEntityPolicy linkEntityPolicy) {
        this.linkEntityPolicy = linkEntityPolicy;
    }

    /** Host part. */
    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    /** Host part. */
    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    /** Host part. */
    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** Host part. */
    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** Host part: target field key to source field path (mutable, in order). */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    /** Host part: the class names of the convert plug-ins (mutable, in order). */
    public List<String> getPlugins() {
        return plugins;
    }
}
