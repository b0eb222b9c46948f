/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 主实体类型：单据头、分录和子分录，以及元数据里的表单插件、操作和面板。
 */
public class MainEntityType extends EntityType {

    private final List<String> formPlugins = new ArrayList<>();
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> formOperations = new LinkedHashMap<>();
    private final List<Map<String, String>> panels = new ArrayList<>();

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /**
     * Main, entries and sub-entries by key.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (DynamicProperty property : type.getProperties().values()) {
            if (property instanceof EntryProp) {
                collectEntities((EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType(), entities);
            }
        }
    }

    /**
     * Every field of every level by key.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    /**
     * A field or an entry of any level; null for an unknown or null key.
     */
    public IDataEntityProperty findProperty(String key) {
        if (key == null) {
            return null;
        }
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty property = type.getProperty(key);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * Host part: the form plug-in classes of the entity's form.
     */
    public List<String> getFormPlugins() {
        return formPlugins;
    }

    /**
     * Host part: the operation keys the bill knows, each with its operation plug-in classes.
     */
    public Map<String, List<String>> getOperations() {
        return operations;
    }

    /**
     * Host part: the form-only operations (type, entry) by key.
     */
    public Map<String, Map<String, String>> getFormOperations() {
        return formOperations;
    }

    /**
     * Host part: the form's panels (key, name, type flex or fieldset).
     */
    public List<Map<String, String>> getPanels() {
        return panels;
    }
}
