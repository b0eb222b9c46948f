/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段树的选项：匹配的属性类与各开关。
 */
public class PropTreeBuildOption {

    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private boolean includeChildEntity;
    private boolean includePKField;
    private boolean includeEntryEntityAsKeyPrefix;

    /**
     * @param context          not used by the stand-in (the project passes null)
     * @param matchedClassType the first matched property class (may be null)
     */
    public PropTreeBuildOption(Object context, Class<?> matchedClassType) {
        addMatchedClassTypes(matchedClassType);
    }

    public void addMatchedClassTypes(Class<?> matchedClassType) {
        if (matchedClassType != null && !matchedClassTypes.contains(matchedClassType)) {
            matchedClassTypes.add(matchedClassType);
        }
    }

    /** Host part. */
    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    /** Not followed by the stand-in: the tree is built from a main entity, which has no parent. */
    public void setIncludeParentEntity(boolean includeParentEntity) {
    }

    /** Host part. */
    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    /** Host part. */
    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /** Not followed by the stand-in: basedata fields get no nodes of the referenced entity's fields. */
    public void setIncludeBDRefProp(boolean includeBDRefProp) {
    }

    /** Host part. */
    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
