/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extended data entities grouped by entity key (the main entity's name, or an entry key).
 */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byEntityKey = new LinkedHashMap<>();

    /** The entities under that key; empty when there are none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = byEntityKey.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    /** Host part: adds an entity under a key. */
    public void add(String entityKey, ExtendedDataEntity entity) {
        List<ExtendedDataEntity> list = byEntityKey.get(entityKey);
        if (list == null) {
            list = new ArrayList<>();
            byEntityKey.put(entityKey, list);
        }
        list.add(entity);
    }
}
