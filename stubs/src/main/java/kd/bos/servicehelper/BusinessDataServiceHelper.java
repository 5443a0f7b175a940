// Stand-in for the platform's data loading: selectors are not applied, and every record comes back as a copy.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectors, QFilter[] filters) {
        return InMemoryStore.records(entityName).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Arrays.stream(ids).map(id -> loadSingle(id, type.getName())).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object id, String entityName) {
        DynamicObject record = InMemoryStore.find(id, entityName);
        return record == null ? null : record.copy();
    }

    public static DynamicObject loadSingle(Object id, String entityName, String selectors) {
        return loadSingle(id, entityName);
    }
}
