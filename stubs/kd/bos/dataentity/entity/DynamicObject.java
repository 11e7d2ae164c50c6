// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a data entity whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values by property name, in the order they were set; equality is identity.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * The value at this position, as query rows hold their selected fields in order.
     */
    public String getString(int index) {
        Object value = new ArrayList<>(values.values()).get(index);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value instanceof Number ? ((Number)value).longValue() : 0L;
    }

    public Date getDate(String name) {
        return (Date)values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)values.get(name);
    }

    /**
     * An entry property's rows; an entry that was never touched starts empty.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public boolean containsProperty(String name) {
        if (type == null) {
            return values.containsKey(name);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy whose entry rows are copied too; referenced objects are shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
