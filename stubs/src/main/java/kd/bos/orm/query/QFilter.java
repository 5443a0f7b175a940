// Stand-in for the platform's query filter, evaluated in memory on stored records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record meets every condition of this filter. */
    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            List<Object> found = new ArrayList<>();
            collect(record, ((String) condition[0]).split("\\."), 0, found);
            String cp = (String) condition[1];
            Collection<?> wanted = "in".equals(cp) ? (Collection<?>) condition[2] : List.of(normalize(condition[2]));
            List<Object> targets = wanted.stream().map(QFilter::normalize).toList();
            boolean any = found.stream().map(QFilter::normalize).anyMatch(targets::contains);
            if (any == "!=".equals(cp)) {
                return false;
            }
        }
        return true;
    }

    /** Follows a dotted path through references and entry rows; any row may hold the value. */
    private static void collect(Object value, String[] path, int index, List<Object> found) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(row -> collect(row, path, index, found));
        } else if (index == path.length || value == null) {
            found.add(value);
        } else {
            collect(((DynamicObject) value).get(path[index]), path, index + 1, found);
        }
    }

    /** A reference compares by its id, a value never set as 0, a number as its decimal string. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
