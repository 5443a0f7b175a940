// Stand-in for the platform's entry rows: a list of records.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
