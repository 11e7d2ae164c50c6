// Stand-in for the platform interface kd.bos.entity.datamodel.IDataModel: a form's data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String name);

    DynamicObject getDataEntity();
}
