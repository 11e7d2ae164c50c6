// Stand-in for the platform class kd.bos.orm.query.QFilter: "=" and "in" conditions joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public QFilter and(String field, String cp, Object value) {
        conditions.add(new Object[] {field, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Values are compared by their text, so a Long id matches its String form.
     */
    public boolean test(DynamicObject obj) {
        for (Object[] condition : conditions) {
            String actual = String.valueOf(obj.get((String)condition[0]));
            Object value = condition[2];
            Collection<?> candidates = "in".equals(condition[1])
                ? (value instanceof Object[] ? Arrays.asList((Object[])value) : (Collection<?>)value) : Arrays.asList(value);
            if (candidates.stream().noneMatch(candidate -> actual.equals(String.valueOf(candidate)))) {
                return false;
            }
        }
        return true;
    }
}
