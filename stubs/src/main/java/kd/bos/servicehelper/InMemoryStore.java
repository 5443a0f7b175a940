// Stand-in for the platform's database: the stored records of each entity, held in memory by id.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class InMemoryStore {

    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new HashMap<>();

    /** The stored records of an entity, not copied. */
    public static Collection<DynamicObject> records(String entityName) {
        return entity(entityName).values();
    }

    public static DynamicObject find(Object id, String entityName) {
        return entity(entityName).get(String.valueOf(id));
    }

    public static void put(DynamicObject record) {
        entity(record.getDataEntityType().getName()).put(String.valueOf(record.getPkValue()), record);
    }

    public static void remove(DynamicObject record) {
        entity(record.getDataEntityType().getName()).remove(String.valueOf(record.getPkValue()));
    }

    public static void clear() {
        ENTITIES.clear();
    }

    private static Map<String, DynamicObject> entity(String entityName) {
        return ENTITIES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
