/*
 * Unless the global setting "noUniqueCodeCheck" is "true", adds a BizUniqueCodeValidator to each
 * entity operation's validators. Before Draft or Submit it saves unique codes, and before Delete
 * it deletes them, both through BizUniqueCodeHelper. The bill type, DB route key and code property
 * are all taken from the first object of the batch and used for the whole array.
 */
package kd.bos.ext.bd.bizuniquecode;

import java.util.List;
import java.util.Map;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.bd.entity.property.BizUniqueCodeProp;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Submit;

import org.apache.commons.lang3.StringUtils;

/***
 * 指定防重表编码的生成与校验
 *
 */
public class BizUniqueCodeFacade implements IEntityLifecycleFacade {
    private static final Log LOG = LogFactory.getLog(BizUniqueCodeFacade.class);

    @Override
    public FacadeResult addDefaultValidator(Map<String, Object> params) {
        // The setting is read on every call, for both the validator hook and the operation hook.
        if(noUniqueCodeCheck()){
            return IEntityLifecycleFacade.super.addDefaultValidator(params);
        }
        // The validator is added only when "validators" is a List. Any other value leaves the
        // params untouched.
        Object validators = params.get("validators");
        if (validators instanceof List) {
            List<AbstractValidator> list = (List<AbstractValidator>) validators;
            list.add(new BizUniqueCodeValidator());
        }
        return IEntityLifecycleFacade.super.addDefaultValidator(params);
    }

    @Override
    public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        if(noUniqueCodeCheck()){
            return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
        }
        long begin = System.currentTimeMillis();
        // Each guard falls through to the default result without touching codes, in this order:
        // empty params, missing owner or a non-array "objs", an empty array, then an entity with
        // no unique code property.
        if (params.isEmpty()) {
            return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
        }
        Object owner = params.get("owner");
        Object objs = params.get("objs");

        if (owner == null || !(objs instanceof DynamicObject[])) {
            return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
        }
        DynamicObject[] dataObjs = (DynamicObject[])objs;
        if (dataObjs.length == 0) {
            return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
        }
        String billType = dataObjs[0].getDataEntityType().getName();
        String dbRouteKey = dataObjs[0].getDataEntityType().getDBRouteKey();
        //根据单据类型获取存在属性
        String propertyName = getPropertyName(billType);
        if (StringUtils.isEmpty(propertyName)) {
            return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
        }
        // Draft and Submit save codes only when the first object carries the property. Delete
        // removes codes without that check. Any other operation changes nothing but still logs its
        // timing.
        if (owner instanceof Draft || owner instanceof Submit) {
            if (dataObjs[0].containsProperty(propertyName)) {
                BizUniqueCodeHelper.saveUniqueCode(dataObjs, billType, dbRouteKey, propertyName);
            }
            // 单据除了删除，其他操作时，如果唯一编码属性不存在，不进行预占
        } else if (owner instanceof Delete) {
            BizUniqueCodeHelper.deleteUniqueCode(dataObjs, billType, dbRouteKey, propertyName);
        }
        LOG.info("BizUniqueCodeFacade.beforeExecuteOperate-防重耗时："+(System.currentTimeMillis()-begin));
        return IEntityLifecycleFacade.super.beforeExecuteOperate(params);
    }

    /**
     * 单据类型实体上查询含有指定属性|属性名称
     */
    private static String getPropertyName(String billType) {
        // Returns the name of the first BizUniqueCodeProp in the main entity's property collection
        // order, or null when there is none.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String propertyName = null;
        for (IDataEntityProperty property : properties) {
            if (property instanceof BizUniqueCodeProp) {
                propertyName = property.getName();
                break;
            }
        }
        return propertyName;
    }

    private static boolean noUniqueCodeCheck(){
        // Only the exact string "true" turns the checks off. A missing value or "TRUE" keeps them
        // on.
        String noUniqueCodeCheck = ConfigurationFactory.getGlobalConfiguration().getProperty("noUniqueCodeCheck");
        return "true".equals(noUniqueCodeCheck);
    }

}
