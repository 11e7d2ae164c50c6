/*
 * Rejects bills on save and submit when their business unique code repeats inside the batch or is
 * already stored for the bill type. Bills are grouped by non-empty code twice: all bills, and only
 * new bills not loaded from the database. Every bill in a group of two or more gets a fatal error.
 * Then the new bills' codes are looked up in the stored table through the bill type's mapping id.
 * Stored bills are left out of that lookup because their own earlier row would match;
 * saveUniqueCode deletes and rewrites those rows.
 */
package kd.bos.ext.bd.bizuniquecode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.bd.entity.property.BizUniqueCodeProp;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务唯一码校验器
 */
public class BizUniqueCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Any other operation passes without checks.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        if (dataEntities.length == 0) {
            return;
        }
        Map<String, List<ExtendedDataEntity>> valueToNewEntitiesMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> valueToAllEntitiesMap = Maps.newHashMapWithExpectedSize(dataEntities.length);

        // The bill type and code field are taken from the first entity, so the batch is treated as
        // one bill type.
        DynamicObject dataEntity = dataEntities[0].getDataEntity();
        String billType = dataEntity.getDataEntityType().getName();
        // A null or empty name means the bill type has no business unique code field.
        String propertyName = getPropertyName(billType);
        // 单据不存在业务唯一码字段
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        if (!dataEntity.containsProperty(propertyName)) {
            return;
        }
        String routeKey = dataEntity.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = new DBRoute(routeKey);
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject entity = extendedData.getDataEntity();
            String value = entity.getString(propertyName);
            // 按业务唯一码值分组，用于检查本批单据内的重复；新单据另行分组，用于与数据库中已存在的值比对
            if (StringUtils.isNotEmpty(value)) {
                valueToAllEntitiesMap.computeIfAbsent(value, k -> new ArrayList<>()).add(extendedData);
            }

            if (StringUtils.isNotEmpty(value) && !entity.getDataEntityState().getFromDatabase()) {
                valueToNewEntitiesMap.computeIfAbsent(value, k -> new ArrayList<>()).add(extendedData);
            }
        }
        // For codes "A", "A", "B" this yields ["A"], and both "A" bills are flagged below.
        List<String> duplicates = valueToAllEntitiesMap.entrySet().stream().filter(entry -> entry.getValue().size() > 1).map(Map.Entry::getKey)
            .collect(Collectors.toList());
        List<ExtendedDataEntity> extendedDataEntities = Lists.newArrayListWithExpectedSize(duplicates.size());
        for (String duplicate : duplicates) {
            if (valueToAllEntitiesMap.containsKey(duplicate)) {
                List<ExtendedDataEntity> entities = valueToAllEntitiesMap.get(duplicate);
                for (ExtendedDataEntity extendedDataEntity : entities) {
                    String codeValue = extendedDataEntity.getDataEntity().getString(propertyName);
                    extendedDataEntities.add(extendedDataEntity);
                    String message = String.format(ResManager.loadKDString("单据的业务唯一码值重复: %s", "BizUniqueCodeValidator_1", "bos-ext-bd", new Object[] {}),
                        codeValue);
                    addFatalErrorMessage(extendedDataEntity, message);
                }
            }
        }
        // With no new coded bills there is nothing to compare with the database. The mapping
        // lookup, which can create tables and a mapping row, is skipped as well.
        if (valueToNewEntitiesMap.size() == 0) {
            return;
        }
        // May insert a mapping row the first time a bill type is checked.
        int mappingId = BizUniqueCodeMappingHelper.getInstance().getMappingTable(dbRoute, billType);
        List<String> existingValues =
            BizUniqueCodeStorageHelper.getByUniqueCodeValuesAndMappingId(dbRoute, new ArrayList<>(valueToNewEntitiesMap.keySet()), mappingId);
        for (String existingValue : existingValues) {
            List<ExtendedDataEntity> entities = valueToNewEntitiesMap.get(existingValue);
            for (ExtendedDataEntity extendedDataEntity : entities) {
                // A bill already flagged as an in-batch repeat gets no second message. For
                // example, two new bills both coded "A", with "A" also stored, each get exactly
                // one error.
                if (!extendedDataEntities.contains(extendedDataEntity)) {
                    String codeValue = extendedDataEntity.getDataEntity().getString(propertyName);
                    String message = String.format(ResManager.loadKDString("单据的业务唯一码值重复: %s", "BizUniqueCodeValidator_1", "bos-ext-bd", new Object[] {}),
                        codeValue);
                    addFatalErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }

    /**
     * Returns the name of the first top-level property of type BizUniqueCodeProp, or null when the
     * bill type has none.
     */
    private static String getPropertyName(String billType) {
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
}
