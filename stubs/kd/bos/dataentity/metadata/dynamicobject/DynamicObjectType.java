// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: name, route and properties of an entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final String dbRouteKey;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String dbRouteKey, IDataEntityProperty... properties) {
        this.name = name;
        this.dbRouteKey = dbRouteKey;
        this.properties.addAll(Arrays.asList(properties));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
