/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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

    /**
     * Host part: the rule from source to target, read from the classpath file
     * botp/&lt;source&gt;-&lt;target&gt;.json (source and target entry keys, target field to source
     * field map, convert plug-in classes).
     */
    public static ConvertRule load(String source, String target) {
        try (InputStream in = ConvertRule.class.getClassLoader().getResourceAsStream("botp/" + source + "-" + target + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule " + source + " -> " + target);
            }
            JsonNode node = new ObjectMapper().readTree(in);
            ConvertRule rule = new ConvertRule();
            rule.setSourceEntityNumber(source);
            rule.setTargetEntityNumber(target);
            rule.setLinkEntityPolicy(new LinkEntityPolicy(node.path("sourceEntryKey").asText(), node.path("targetEntryKey").asText()));
            node.path("fields").fields().forEachRemaining(field -> rule.getFieldMap().put(field.getKey(), field.getValue().asText()));
            node.path("plugins").forEach(plugin -> rule.getPlugins().add(plugin.asText()));
            return rule;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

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
