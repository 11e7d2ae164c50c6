// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves into an in-memory store per entity.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    /**
     * Gives ids to the objects and entry rows that lack one, marks them as from the database and
     * stores a copy, so later edits stay unsaved until the next save.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            prepare(dataEntity);
            String entity = dataEntity.getDataEntityType().getName();
            STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(dataEntity.getString("id"), dataEntity.copy());
            TX.written(dataEntity.getDataEntityType().getDBRouteKey());
        }
        return dataEntities;
    }

    /**
     * Copies of the stored objects of the entity that pass every filter.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : STORE.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(stored);
            }
            if (match) {
                found.add(stored.copy());
            }
        }
        return found;
    }

    private static void prepare(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection)value).forEach(SaveServiceHelper::prepare);
            }
        }
    }
}
