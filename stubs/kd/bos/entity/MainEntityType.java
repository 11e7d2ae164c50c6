// Stand-in for the platform class kd.bos.entity.MainEntityType: a main entity with its main org and version-control fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String mainOrg;

    private String versionControl;

    public MainEntityType(String name, String dbRouteKey, IDataEntityProperty... properties) {
        super(name, dbRouteKey, properties);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public MainEntityType setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
        return this;
    }

    public String getVersionControl() {
        return versionControl;
    }

    public MainEntityType setVersionControl(String versionControl) {
        this.versionControl = versionControl;
        return this;
    }
}
