/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Which properties a field tree takes: the matched property classes and the switches.
 */
public class PropTreeBuildOption {

    private final Object context;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private boolean includeParentEntity;
    private boolean includeChildEntity;
    private boolean includePKField;
    private boolean includeBDRefProp;
    private boolean includeEntryEntityAsKeyPrefix;

    /**
     * @param context          not used by the stand-in (the project passes null)
     * @param matchedClassType the first matched property class (may be null)
     */
    public PropTreeBuildOption(Object context, Class<?> matchedClassType) {
        this.context = context;
        if (matchedClassType != null) {
            matchedClassTypes.add(matchedClassType);
        }
    }

    public Object getContext() {
        return context;
    }

    public void addMatchedClassTypes(Class<?> matchedClassType) {
        if (matchedClassType != null && !matchedClassTypes.contains(matchedClassType)) {
            matchedClassTypes.add(matchedClassType);
        }
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
