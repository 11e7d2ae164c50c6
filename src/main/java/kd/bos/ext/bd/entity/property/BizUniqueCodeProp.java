/*
 * Marks a dynamic property as a business unique code field; it adds no behaviour of its own.
 */
package kd.bos.ext.bd.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 业务唯一码字段：单据上这一类型的字段，其值在同一单据类型内不得重复
 */
public class BizUniqueCodeProp extends DynamicProperty {

    public BizUniqueCodeProp(String name) {
        super(name);
    }
}
