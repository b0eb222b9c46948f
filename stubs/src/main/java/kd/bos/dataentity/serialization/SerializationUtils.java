/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 序列化（jackson-databind）
 */
public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
