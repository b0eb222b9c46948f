/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 数据包序列化：JSON，保留主键、分录行、BigDecimal、日期、布尔和基础资料（基础资料连同自身字段写出，
 * 读回时不需要数据仓库）。
 */
public class DynamicObjectSerializeUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        ArrayNode array = MAPPER.createArrayNode();
        for (Object obj : dataEntities) {
            array.add(write((DynamicObject) obj));
        }
        return array.toString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        try {
            List<Object> list = new ArrayList<>();
            for (JsonNode node : MAPPER.readTree(json)) {
                list.add(read(node, type));
            }
            return list.toArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static ObjectNode write(DynamicObject obj) {
        ObjectNode node = MAPPER.createObjectNode();
        for (DynamicProperty property : obj.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            Object value = obj.get(name);
            if (property instanceof EntryProp) {
                ArrayNode rows = node.putArray(name);
                obj.getDynamicObjectCollection(name).forEach(row -> rows.add(write(row)));
            } else if (value instanceof DynamicObject) {
                node.set(name, write((DynamicObject) value));
            } else if (value instanceof BigDecimal) {
                node.put(name, ((BigDecimal) value).toPlainString());
            } else if (value instanceof Date) {
                node.put(name, ((Date) value).getTime());
            } else if (value != null) {
                node.set(name, MAPPER.valueToTree(value));
            }
        }
        return node;
    }

    private static DynamicObject read(JsonNode node, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            JsonNode value = node.get(property.getName());
            if (value == null || value.isNull()) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (JsonNode row : value) {
                    obj.getDynamicObjectCollection(property.getName()).add(read(row, itemType));
                }
            } else if (value.isObject()) {
                String refEntity = ((BasedataProp) property).getBaseEntityId();
                obj.set(property.getName(), read(value, EntityMetadataCache.getDataEntityType(refEntity)));
            } else {
                // Values come back by their JSON kind, not by the property's type: a BigDecimal
                // written as plain text returns as a String and a Date as its millisecond Number,
                // unlike the platform serializer, which restores property-typed values.
                obj.set(property.getName(), value.isBoolean() ? (Object) value.asBoolean()
                        : value.isNumber() ? value.numberValue() : value.asText());
            }
        }
        return obj;
    }
}
