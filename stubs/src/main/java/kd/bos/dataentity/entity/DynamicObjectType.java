// Stand-in for the platform's entity type: the entity name and the property names a record holds.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, ?> properties;

    public DynamicObjectType(String name, Map<String, ?> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Map<String, ?> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
