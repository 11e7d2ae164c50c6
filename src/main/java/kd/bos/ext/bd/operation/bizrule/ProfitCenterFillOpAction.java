/*
 * Fills empty profit-center fields on bill data, at header, entry or sub-entry level, before the
 * operation's transaction runs. Bills are grouped by main organization, and for each organization
 * with profit centers enabled, a mapping config from the bd ProfitCenterService says which
 * profit-center field paths depend on which source base-data fields. Rows whose profit-center
 * field is empty have their source ids gathered into a request keyed by row id or a generated
 * UUID. The request is sent in batches of 500, and the returned id/number/name triples are written
 * back as bd_profitcenter objects on the matching rows. onPreparePropertys reads the same config
 * so the fields it names are added to the operation's field keys.
 */
package kd.bos.ext.bd.operation.bizrule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.ListUtils;

/**
 * @功能描述: 利润中心填值
 */
public class ProfitCenterFillOpAction extends AbstractOpBizRuleAction {
    private final static Log logger = LogFactory.getLog(ProfitCenterFillOpAction.class);

    private static final String BD_PROFITCENTER = "bd_profitcenter";
    /**
     * Maximum number of bills sent to the mapping service in one call; larger groups are split
     * with ListUtils.partition.
     */
    private static final Integer BATCH_SIZE = 500;
    private static final String ID = "id";

	/**
	 * Entry point: returns quietly when there are no bills, no known entity type or no main-org
	 * field. Otherwise it groups bills by the id of their main organization and turns any failure
	 * while filling into a KDBizException carrying the cause's message, which stops the operation.
	 */
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas.length < 1) {
            return;
        }
        String entityNumber = datas[0].getDataEntityType().getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntityType == null) {
            return;
        }
        // 主组织
        if (StringUtils.isEmpty(mainEntityType.getMainOrg())) {
            return;
        }
        Map<Long, List<DynamicObject>> orgDataEntityMap = new HashMap<>(10);

        // 对应组织存在才进行处理;
        for (DynamicObject data : datas) {
            // The main-org value may be a Long or a DynamicObject; bills whose org resolves to
            // null or 0 are left out of every group and are never filled.
            Long orgId = getDynLongValId(data.get(mainEntityType.getMainOrg()));
            if (orgId == null || orgId == 0L) {
                continue;
            }
            orgDataEntityMap.computeIfAbsent(orgId, t -> new ArrayList<>(10)).add(data);
        }

        try {
            profitCenterFieldValidate(orgDataEntityMap, entityNumber);
        } catch (Exception ex) {
            logger.error("利润中心填值失败", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("利润中心填值失败：%s。",
                    "ProfitCenterFillOpAction_1", "bos-ext-bd", new Object[0]), ex.getMessage()));

        }
    }

    /**
     * @return void
     * @功能描述: 利润中心取值
     */
    private void profitCenterFieldValidate(Map<Long, List<DynamicObject>> orgDataEntityMap, String entityNumber) {
        // The mapping config is loaded lazily, once per call, and only if at least one
        // organization has profit centers enabled. If the group-wide switch returns true, the
        // per-organization service call is skipped by short-circuiting. Note that the group-wide
        // switch is still queried again for every organization.
        Map<String, List<String[]>> profitCenterMap = null;
        for (Entry<Long, List<DynamicObject>> orgEntity : orgDataEntityMap.entrySet()) {
            List<DynamicObject> dataEntities = orgEntity.getValue();
            // 判断组织是否启用利润中心
            if (!enableProfitCenterForGroupOrg() && !enableProfitCenter(orgEntity.getKey())) {
                logger.info("利润中心取值：当前组织未开启利润中心{}", orgEntity.getKey());
                continue;
            }
            if (profitCenterMap == null) {
                //  根据单据实体获取
                profitCenterMap = getMappingFieldByEntity(entityNumber);
                logger.info("利润中心取值配置:实体{}，取值配置 {}", entityNumber, JSON.toJSONString(profitCenterMap));
            }
            // 按组织填充利润中心
            billFillProfitCenter(dataEntities, entityNumber, profitCenterMap, orgEntity.getKey());
        }
    }

    /**
     * A value counts as empty only when it is null or the Long 0; any DynamicObject, even one with
     * id 0, counts as filled and is never overwritten.
     */
    private boolean dynValIsEmpty(Object dynVal) {
        if (dynVal == null) {
            return true;
        }
        if (dynVal instanceof Long) {
            return dynVal.equals(0L);
        }
        return false;
    }

    /**
     * 单据填值
     */
    private void billFillProfitCenter(List<DynamicObject> dataEntities, String entityNumber,
                                      Map<String, List<String[]>> profitCenterMap, Long orgId) {
        //  进行分批处理
        List<List<DynamicObject>> splitList = ListUtils.partition(dataEntities, BATCH_SIZE);
        // Each batch builds its own request and its own row-key map, so UUID keys only have to
        // match between a batch's request and that same batch's response.
        logger.info("利润中心填值服务:实体{}，数据包个数 {}，分批数 {}", entityNumber, dataEntities.size(), splitList.size());
        // Detailed request and response logging is enabled only when a single bill is processed,
        // which keeps bulk operations from logging large payloads.
        boolean showLog = dataEntities.size() == 1;
        for (List<DynamicObject> batchDataEntities : splitList) {
            Map<DynamicObject, String> dynUniqKeyMap = new HashMap<>(10);
            Map<String, Map<String, Map<String, Long>>> billSourceValIdMap = new HashMap<>(10);
            for (DynamicObject dataEntity : batchDataEntities) {
                // Config keys look like "fieldpath@suffix"; only the part before "@" is used, as
                // the dotted path of the profit-center field. Two keys with the same path merge
                // their rows into one request entry.
                for (Entry<String, List<String[]>> entry : profitCenterMap.entrySet()) {
                    String key = entry.getKey();
                    String[] split = key.split("@");
                    String pfFieldkey = split[0];
                    Map<String, Map<String, Long>> sourceValIdMap = getDataEntityMapParams(pfFieldkey, entry.getValue(), dataEntity, dynUniqKeyMap);
                    if (sourceValIdMap.isEmpty()) {
                        continue;
                    }
                    billSourceValIdMap.computeIfAbsent(pfFieldkey, k -> new HashMap<>(10)).putAll(sourceValIdMap);
                }
            }
            if (billSourceValIdMap.isEmpty()) {
                continue;
            }
            // The request maps each profit-center field path to a map of row key to its
            // source-field ids, plus the reserved keys "entity" and "org".
            Map<String, Object> paramMap = new HashMap<>(10);
            paramMap.putAll(billSourceValIdMap);
            if (showLog) {
                logger.info("利润中心取值参数：{}", JSON.toJSONString(paramMap));
            }
            paramMap.put("entity", entityNumber);
            paramMap.put("org", orgId);
            Map<String, Object> ccResult = callProfitCenterMapping(paramMap);

            if (ccResult == null || ccResult.isEmpty()) {
                continue;
            }
            handleCallResult(ccResult, batchDataEntities, showLog, dynUniqKeyMap);
        }
    }

    /**
     * Accepts only a response whose "code" is the string "1" and whose "data" is a Map. Any other
     * response is logged and the batch is left unchanged without raising an error.
     */
    private void handleCallResult(Map<String, Object> ccResult, List<DynamicObject> batchDataEntities,
                                  boolean showLog, Map<DynamicObject, String> dynUniqKeyMap) {
        String code = (String)ccResult.get("code");
        if (!"1".equals(code)) {
            logger.info("调用利润中心取值服务返回失败：{}", JSON.toJSONString(ccResult));
            return;
        }
        if (ccResult.get("data") == null || !(ccResult.get("data") instanceof Map)) {
            logger.info("调用利润中心取值服务返回失败：{}", JSON.toJSONString(ccResult));
            return;
        }
        if (showLog) {
            logger.info("利润中心取值参数：{}", JSON.toJSONString(ccResult));
        }
        // Unchecked cast: data is expected to map a profit-center field path to row key to an
        // array holding id, number and name, in that order.
        Map<String, Map<String, Object[]>>  resultMap = (Map<String, Map<String, Object[]>> ) ccResult.get("data");
        fillProfitCenter(resultMap, batchDataEntities, dynUniqKeyMap);
    }

    /**
     * For every field path in the response, each bill in the batch is walked down that path, so
     * only rows whose key appears in the response are touched.
     */
    private void fillProfitCenter(Map<String, Map<String, Object[]>> resultMap,
                           List<DynamicObject> batchDataEntities, Map<DynamicObject, String> dynUniqKeyMap) {
        for (Entry<String, Map<String, Object[]>> entry : resultMap.entrySet()) {
            String[] sourceKeyArray = StringUtils.split(entry.getKey(), ".");
            for (DynamicObject dataEntity : batchDataEntities) {
                setProfitCenterVal(0, sourceKeyArray, dataEntity, entry.getValue(), dynUniqKeyMap);
            }
        }
    }

    /**
     * Recursively follows the dotted path, with index as the current segment. Every segment before
     * the last names an entry collection to iterate, and the last segment names the field to set.
     * For example, "entryentity.profitcenter" iterates entryentity and then sets profitcenter on
     * each entry row.
     */
    private void setProfitCenterVal(int index, String[] sourcebdfieldVal,
                           DynamicObject dataEntity, Map<String, Object[]> uniqProfitMap, Map<DynamicObject, String> dynUniqKeyMap) {
        if (index == sourcebdfieldVal.length - 1) {
            // 已到利润中心字段所在层级
            String unitId = dataEntity.getString(ID);
            // Rows without a real id are matched through the UUID that getDynUniqId stored for the
            // same object when the request was built.
            if (idValIsEmpty(unitId)) {
                unitId = dynUniqKeyMap.get(dataEntity);
            }
            if (unitId == null || !uniqProfitMap.containsKey(unitId)) {
                return;
            }
            // A new bd_profitcenter object is filled only with id, number and name from the
            // response; no other profit-center data is loaded.
            DynamicObject profitCenterDyn = BusinessDataServiceHelper.newDynamicObject(BD_PROFITCENTER);
            Object[] vals = uniqProfitMap.get(unitId);
            profitCenterDyn.set(ID, vals[0]);
            profitCenterDyn.set("number", vals[1]);
            profitCenterDyn.set("name", vals[2]);
            // 赋值
            dataEntity.set(sourcebdfieldVal[index], profitCenterDyn);
        } else {
            // 遍历
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(sourcebdfieldVal[index]);
            for (DynamicObject subentry : entrys) {
                setProfitCenterVal(index + 1, sourcebdfieldVal, subentry, uniqProfitMap, dynUniqKeyMap);
            }
        }

    }

    /**
     * @功能描述: 调用利润中心服务，根据利润中心映射参数获取利润中心
     */
    @SuppressWarnings("unchecked")
	public Map<String, Object> callProfitCenterMapping(Map<String, Object> paramMap) {
        // Failures are logged and rethrown unchanged, so they reach the KDBizException wrapper in
        // beforeExecuteOperationTransaction.
        try {
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "ProfitCenterService", "getPrefitCenterByMappingParam", new Object[] { paramMap });
        } catch (Exception exception) {
            logger.error("调用利润中心接口取成本中心取值配置失败", exception);
            throw exception;
        }
    }

    /**
     * The number of segments in the profit-center path picks the level. Three segments mean entry,
     * then sub-entry, then field; two mean entry then field; one means a header field. Only rows
     * whose target field is empty produce a row key with its source ids. Other path lengths yield
     * an empty map, and the caller skips it.
     */
    private Map<String, Map<String, Long>> getDataEntityMapParams(String pfcenterKey, List<String[]> sourceFields,
                                                                 DynamicObject dataEntity, Map<DynamicObject, String> dynUniqKeyMap) {
        Map<String, Map<String, Long>> objectVals = new HashMap<>(10);
        // 是否存在分录
        String[] sourceKeyArray = StringUtils.split(pfcenterKey, ".");
        if (sourceKeyArray.length == 3) {
            DynamicObjectCollection entityEntity = dataEntity.getDynamicObjectCollection(sourceKeyArray[0]);
            for (DynamicObject entry : entityEntity) {
                DynamicObjectCollection subentityEntity = entry
                        .getDynamicObjectCollection(sourceKeyArray[1]);
                for (DynamicObject subentry : subentityEntity) {
                    // The row key is taken before the emptiness check, so rows that are already
                    // filled may also get a UUID recorded in the key map.
                    String uniqIdStr = getDynUniqId(subentry, dynUniqKeyMap);
                    Object singleData = subentry.get(sourceKeyArray[2]);
                    if (!dynValIsEmpty(singleData)) {
                        continue;
                    }
                    Map<String, Long> sourceIdMap = new HashMap<>(10);
                    populateSourceIdMap(dataEntity, entry, subentry, sourceFields, sourceIdMap);
                    objectVals.put(uniqIdStr, sourceIdMap);
                }
            }
        } else if (sourceKeyArray.length == 2) {
            DynamicObjectCollection entityEntity = dataEntity.getDynamicObjectCollection(sourceKeyArray[0]);
            for (DynamicObject entry : entityEntity) {
                String uniqId = getDynUniqId(entry, dynUniqKeyMap);
                Object singleData = entry.get(sourceKeyArray[1]);
                if (!dynValIsEmpty(singleData)) {
                    continue;
                }
                Map<String, Long> sourceIdMap = new HashMap<>(10);
                populateSourceIdMap(dataEntity, entry, null, sourceFields, sourceIdMap);
                objectVals.put(uniqId, sourceIdMap);
            }
        } else if (sourceKeyArray.length == 1) {
            String uniqId = getDynUniqId(dataEntity, dynUniqKeyMap);
            Object singleData = dataEntity.get(sourceKeyArray[0]);
            if (dynValIsEmpty(singleData)) {
                Map<String, Long> sourceIdMap = new HashMap<>(10);
                populateSourceIdMap(dataEntity, null, null, sourceFields, sourceIdMap);
                objectVals.put(uniqId, sourceIdMap);
            }
        }
        return objectVals;
    }

    /**
     * Uses the row's own id unless it is empty, "0" or "null". In that case it reuses a UUID
     * recorded earlier for this object, or generates one and records it so the response can be
     * matched back.
     */
    private String getDynUniqId(DynamicObject dataEntity, Map<DynamicObject, String> dynUniqKeyMap) {
        String uniqId = dataEntity.getString(ID);
        if (idValIsEmpty(uniqId)) {
            uniqId = dynUniqKeyMap.get(dataEntity);
        }
        if (idValIsEmpty(uniqId)) {
            uniqId = UUID.randomUUID().toString();
            dynUniqKeyMap.put(dataEntity, uniqId);
        }
        return uniqId;
    }

    private boolean idValIsEmpty(String uniqId) {
        return StringUtils.isEmpty(uniqId) || "0".equals(uniqId) || "null".equals(uniqId);
    }

    /**
     * Each source-field config array holds the dotted source path at position 0. Only source ids
     * that are non-null and non-zero are added, keyed by that full path.
     */
    private void populateSourceIdMap(DynamicObject dataEntity, DynamicObject entry, DynamicObject subentry,
                                     List<String[]> sourceFields, Map<String, Long> sourceIdMap) {
        for (String[] sourcebdfieldArr : sourceFields) {
            String[] sourcebdfieldVal = sourcebdfieldArr[0].split("\\.");
            // Index 0 is the header, 1 the entry row and 2 the sub-entry row. Levels not used by
            // the current profit-center path are null.
            DynamicObject[] dynArr = { dataEntity, entry, subentry };
            Long sourceId = getSourceValId(dynArr, sourcebdfieldVal);
            if (sourceId != null && sourceId != 0L) {
                sourceIdMap.put(sourcebdfieldArr[0], sourceId);
            }
        }
    }

    /**
     * The source path's segment count selects the level, and its last segment names the field. For
     * example, "entryentity.material" has two segments, so the entry row at index 1 is read for
     * "material". A source on a level that is null here yields null.
     */
    private Long getSourceValId(DynamicObject[] dynCols, String[] sourcebdfieldVal) {
        int index = sourcebdfieldVal.length - 1;
        DynamicObject dynCol = dynCols[index];
        if (dynCol != null) {
            return getDynLongValId(dynCol.get(sourcebdfieldVal[index]));
        }
        return null;
    }

    /**
     * @return java.util.Map<java.lang.String,java.util.List < java.lang.String [ ]>>
     * @功能描述: 调用利润中心服务，根据实体获取利润中心取值配置
     */
    @SuppressWarnings("unchecked")
	private Map<String, List<String[]>> getMappingFieldByEntity(String entityNumber) {
        // A null result from the service becomes an empty map, so callers can iterate it without
        // null checks; service errors are logged and rethrown.
        Map<String, List<String[]>> result;
        try {
            result = (Map<String, List<String[]>>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "ProfitCenterService", "getMappingFieldByEntity", new Object[] { entityNumber });
        } catch (Exception e) {
            logger.error("调用成本中心接口取成本中心取值配置失败", e);
            throw e;
        }
        if (result == null) {
            result = new HashMap<>(10);
        }
        return result;
    }

    /**
     * A null answer from the service is treated as disabled.
     */
    private boolean enableProfitCenter(Long orgId) {
        Boolean flag = (Boolean) DispatchServiceHelper.invokeBizService("bd", "bd",
                "ProfitCenterService", "enableProfitCenter", new Object[] { orgId });
        return flag == null ? false : flag;
    }

    private boolean enableProfitCenterForGroupOrg() {
        Boolean flag = (Boolean) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService",
                "enableProfitCenterForGroupOrg", new Object[] {});
        return flag == null ? false : flag;
    }

    /**
     * Reads an id from a field value: a Long is returned as is, a DynamicObject gives its "id" as
     * a long, and anything else, including null, gives null.
     */
    private Long getDynLongValId(Object singleData) {
        Long val = null;
        if (singleData instanceof Long) {
            val = (Long)singleData;
        } else if (singleData instanceof DynamicObject) {
            val = ((DynamicObject)singleData).getLong(ID);
        }
        return val;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * Loads the mapping config for the bill entity and adds the main-org field, the last segment
     * of each profit-center path and the last segment of each source path to the field keys.
     * Without these fields, the grouping and emptiness checks in beforeExecuteOperationTransaction
     * would have no values to read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Map<String, List<String[]>> profitCenterMap = getMappingFieldByEntity(billEntityType.getName());
        // 获取主组织
        addField(billEntityType.getMainOrg(), e);
        if (!profitCenterMap.isEmpty()) {
            for (Entry<String, List<String[]>> entry : profitCenterMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                String pfFieldkey = split[0];
                // 获取利润中心字段名称
                String[] sourcebdfieldVal = pfFieldkey.split("\\.");
                addField(sourcebdfieldVal[sourcebdfieldVal.length - 1], e);
                for (String[] sourcebdfield : entry.getValue()) {
                    String baseField = sourcebdfield[0];
                    String[] baseFieldVal = baseField.split("\\.");
                    addField(baseFieldVal[baseFieldVal.length - 1], e);
                }
            }
        }

    }

    /**
     * Skips empty names and names already present, so fields shared by several config entries are
     * added only once.
     */
    private void addField(String fieldName, PreparePropertysEventArgs e) {
        if (StringUtils.isEmpty(fieldName)) {
            return;
        }
        if (!e.getFieldKeys().contains(fieldName)) {
            e.getFieldKeys().add(fieldName);
        }
    }
}
