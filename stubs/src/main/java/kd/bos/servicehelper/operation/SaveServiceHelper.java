// Stand-in for the platform's save service: gives new records and entry rows their ids, stores a copy.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            assignIds(record);
            InMemoryStore.put(record.copy());
        }
    }

    private static void assignIds(DynamicObject record) {
        // A zero id marks a new record; ids come from a counter starting at 100001, not from the
        // platform's id generator.
        if (record.getLong("id") == 0L) {
            record.set("id", NEXT_ID.incrementAndGet());
        }
        for (String name : record.getDataEntityType().getProperties().keySet()) {
            if (record.get(name) instanceof DynamicObjectCollection) {
                record.getDynamicObjectCollection(name).forEach(SaveServiceHelper::assignIds);
            }
        }
    }
}
