// Stand-in for the platform's metadata: an entity's properties are the names its stored records hold.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.InMemoryStore;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (DynamicObject record : InMemoryStore.records(entityName)) {
            record.getDataEntityType().getProperties().keySet().forEach(name -> properties.put(name, null));
        }
        return new DynamicObjectType(entityName, properties);
    }
}
