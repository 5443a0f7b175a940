// Stand-in for the platform's record type: a record of named values held in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** A name x_id that was never set reads the id of reference x. */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")
                && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Properties here are only the names set on this record so far, not the fields the entity
     * defines, as they are in the platform's metadata.
     */
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, values);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** A deep copy: references and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> copy.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy()
                : value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }
}
