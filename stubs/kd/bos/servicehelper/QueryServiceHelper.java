// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: reads the saved objects as plain rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    /**
     * One row per match, holding the selected header fields in the order given.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject found : SaveServiceHelper.load(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), found.get(field.trim()));
            }
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !SaveServiceHelper.load(entity, filters).isEmpty();
    }
}
