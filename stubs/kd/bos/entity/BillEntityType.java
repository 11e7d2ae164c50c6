// Stand-in for the platform class kd.bos.entity.BillEntityType: a bill entity that names its bill-no field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String dbRouteKey, String billNo, IDataEntityProperty... properties) {
        super(name, dbRouteKey, properties);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
