// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: new and loaded data entities.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /**
     * An entity the host has not declared gets a plain type of that name.
     */
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return new DynamicObject(type != null ? type : new MainEntityType(entity, null));
    }

    /**
     * The whole first match, or null.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = SaveServiceHelper.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
