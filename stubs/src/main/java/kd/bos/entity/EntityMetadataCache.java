/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据：每个实体一个 JSON 文件，在类路径的 metadata/ 下，读一次后缓存。
 * bos_entityobject（实体对象，主键为实体编码）由所有已知实体生成。
 */
public class EntityMetadataCache {

    public static final String ENTITY_OBJECT = "bos_entityobject";
    private static final String FOLDER = "metadata/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * In this stub, metadata comes only from JSON files under metadata/ on the class path, plus
     * the generated bos_entityobject type. A number with no file gives null and is not cached, so
     * each later call looks for the file again. The platform loads deployed entity metadata
     * instead.
     */
    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = ENTITY_OBJECT.equals(entityNumber) ? entityObjectType() : read(entityNumber);
            if (type != null) {
                CACHE.put(entityNumber, type);
            }
        }
        return type;
    }

    /**
     * This stub reads no metadata here: the table id is the entity number and table name joined by
     * a slash, hashed and masked to a non-negative long. The platform loads the table definition
     * from the entity's deployed metadata.
     */
    public static TableDefine loadTableDefine(String entityNumber, String tableName) {
        // A stable id per table.
        return new TableDefine((long) (entityNumber + "/" + tableName).hashCode() & 0x7fffffffL);
    }

    /**
     * Host part: the numbers of every entity that has a metadata file.
     */
    public static List<String> getEntityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        names.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        names.add(ENTITY_OBJECT);
        return new ArrayList<>(names);
    }

    private static MainEntityType entityObjectType() {
        MainEntityType type = new MainEntityType(ENTITY_OBJECT, "实体对象");
        type.addProperty(new DynamicProperty("id", "主键", "text", null, null));
        type.addProperty(new DynamicProperty("number", "编码", "text", null, null));
        type.addProperty(new DynamicProperty("name", "名称", "text", null, null));
        type.getOperations().put("save", new ArrayList<String>());
        return type;
    }

    private static MainEntityType read(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode node = MAPPER.readTree(in);
            MainEntityType type = new MainEntityType(entityNumber, node.path("displayName").asText(entityNumber));
            type.addProperty(new DynamicProperty("id", "主键", "string".equals(node.path("pkType").asText()) ? "text" : "long", null, null));
            fill(type, node);
            for (JsonNode plugin : node.path("formPlugins")) {
                type.getFormPlugins().add(plugin.asText());
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = node.path("operations").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> operation = it.next();
                List<String> plugins = new ArrayList<>();
                operation.getValue().forEach(plugin -> plugins.add(plugin.asText()));
                type.getOperations().put(operation.getKey(), plugins);
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = node.path("formOperations").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> operation = it.next();
                type.getFormOperations().put(operation.getKey(), MAPPER.convertValue(operation.getValue(), Map.class));
            }
            for (JsonNode panel : node.path("panels")) {
                type.getPanels().add(MAPPER.convertValue(panel, Map.class));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entityNumber + ": " + e.getMessage(), e);
        }
    }

    private static void fill(EntityType type, JsonNode node) {
        for (JsonNode field : node.path("fields")) {
            type.addProperty(property(field));
        }
        for (JsonNode entry : node.path("entries")) {
            EntryType entryType = new EntryType(entry.path("key").asText(), entry.path("displayName").asText());
            entryType.addProperty(new DynamicProperty("id", "主键", "long", null, null));
            entryType.addProperty(new DynamicProperty("seq", "序号", "integer", null, null));
            fill(entryType, entry);
            type.addProperty(new EntryProp(entryType));
        }
    }

    private static DynamicProperty property(JsonNode field) {
        String key = field.path("key").asText();
        String name = field.path("displayName").asText(key);
        String fieldType = field.path("type").asText("text");
        String alias = field.path("alias").asText(null);
        Object defaultValue = field.has("default") ? MAPPER.convertValue(field.get("default"), Object.class) : null;
        DynamicProperty property;
        switch (fieldType) {
            case "amount":
                property = new AmountProp(key, name, alias, defaultValue);
                break;
            case "decimal":
                property = new DecimalProp(key, name, fieldType, alias, defaultValue);
                break;
            case "basedata":
                property = new BasedataProp(key, name, alias, field.path("ref").asText());
                break;
            default:
                property = new DynamicProperty(key, name, fieldType, alias, defaultValue);
        }
        for (JsonNode item : field.path("items")) {
            property.getComboItems().put(item.path("value").asText(), item.path("name").asText());
        }
        return property;
    }
}
