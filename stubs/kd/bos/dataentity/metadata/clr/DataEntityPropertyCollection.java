// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: an entity type's properties.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
