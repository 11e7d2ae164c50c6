/*
 * Fills empty cost-center fields on business entities just before an operation's transaction runs.
 * The "bd" CostCenterService supplies a mapping from each fill path to its source paths and source
 * types. For every fill path the entities are split into batches of 500; a batch is processed only
 * if some target is empty. Source ids are then read along each source path, sent back to the
 * service, and the returned id/name pairs are written into the empty targets by position.
 * onPreparePropertys loads the same mapping so the fill and source fields are loaded before the
 * operation. Failures are logged and swallowed, so the operation goes on unfilled.
 */
package kd.bos.ext.bd.operation.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CostCenterFillOpAction extends AbstractOpBizRuleAction {

	private static final Log logger = LogFactory.getLog(CostCenterFillOpAction.class);

	/**
	 * Partition size for splitArray: 1200 entities become batches of 500, 500 and 200.
	 */
	private static final Integer BATCH_SIZE = 500;

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		try {
			if (dataEntities != null && dataEntities.length > 0) {
				String entityName = dataEntities[0].getDataEntityType().getName();
				// The first entity's type names the whole array; bill type 0 is always passed.
				Map<String, List<Pair<String, String>>> result = callCostCenterConfig(entityName, 0L);
				if (result != null && !result.isEmpty()) {

					// Declared outside the loops: when a version-control field exists, each entity
					// replaces it with its own date, and an entity whose read throws reuses the
					// previous entity's date (or the current time for the first one).
					Date date = new Date();
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
					String versionControl = mainEntityType.getVersionControl();
					for (Map.Entry<String, List<Pair<String, String>>> fillKeyMappingEntry : result.entrySet()) {
						String fillKey = fillKeyMappingEntry.getKey();
						if (StringUtils.isEmpty(fillKey)) {
							continue;
						}
						// Re-partitioned for every fill key, so each key walks all entities
						// independently.
						List<List<DynamicObject>> splitList = splitArray(dataEntities);
						for (List<DynamicObject> batchDataEntities : splitList) {
							logger.info("待填充字段:{}本批数据包个数:{}", fillKey, batchDataEntities.size());
							// A batch where every target already has a value causes no service
							// call.
							if (checkNeedFill(fillKey, batchDataEntities)) {
								logger.info("数据包检查结果需要填充");
								List<Pair<List<List<Pair<Long, String>>>, Date>> batchData = new ArrayList<>(dataEntities.length);
								// The entities sent, in request order, so results are matched to them.
								List<DynamicObject> sentDataEntities = new ArrayList<>(batchDataEntities.size());
								for (DynamicObject dataEntity : batchDataEntities) {
									List<List<Pair<Long, String>>> data = buildInterfaceParam(
											fillKeyMappingEntry.getValue(), dataEntity);
									// An entity whose sources yield nothing is neither sent nor
									// added to sentDataEntities, keeping request and result
									// positions equal.
									if (data.isEmpty()) {
										continue;
									}
									try {
										if (StringUtils.isNotBlank(versionControl)) {
											date = dataEntity.getDate(versionControl);
										}
									} catch (Exception exception) {
										logger.info("取版本控制字段报错,entityName:{},版本控制字段名称:{}", entityName, versionControl);
									}
									batchData.add(Pair.of(data, date));
									sentDataEntities.add(dataEntity);
								}

								// Returns an empty map when the service call throws, and
								// resolveInterfaceResult then does nothing.
								Map<String, Object> ccResult = callCostCenterMapping(batchData);
								resolveInterfaceResult(ccResult, fillKey, sentDataEntities);
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			logger.info("成本中心填值服务出现错误:{}", exception.getMessage());
		}
	}

	private List<List<DynamicObject>> splitArray(DynamicObject[] dataEntities) {
		List<DynamicObject> dataEntityList = Arrays.asList(dataEntities);
		return ListUtils.partition(dataEntityList, BATCH_SIZE);
	}

	/**
	 * The service result must carry a Boolean "success"; on success "data" must be a list with one
	 * entry per sent entity, otherwise "message" is logged.
	 */
	private void resolveInterfaceResult(Map<String, Object> ccResult, String fillKey, List<DynamicObject> dataEntityList) {
		if (ccResult != null && !ccResult.isEmpty()) {
			boolean success = (Boolean) ccResult.get("success");
			if (success) {
				Object values = ccResult.get("data");
				if (values != null) {
					if (values instanceof List) {
						List<List<Pair<Long, String>>> idCcIdNameList = (List<List<Pair<Long, String>>>) values;
						// 执行将成本中心值填充到data字段值上
						fillCostCenterVal(fillKey, idCcIdNameList, dataEntityList);
					} else {
						logger.info("返回值类型不正确");
					}
				}
			} else {
				logger.info(String.valueOf(ccResult.get("message")));
			}
		}
	}

	/**
	 * Concatenates, over all source mappings of one fill key, the per-row lists from
	 * prepareMappingParam; mappings with an empty source path are skipped.
	 */
	private List<List<Pair<Long, String>>> buildInterfaceParam(List<Pair<String, String>> value, DynamicObject dataEntity) {
		List<List<Pair<Long, String>>> data = new ArrayList<>();
		for (Pair<String, String> mapping : value) {
			String sourceKey = mapping.getKey();
			if (StringUtils.isEmpty(sourceKey)) {
				continue;
			}
			String sourceType = mapping.getValue();
			String[] sourceKeyArray = StringUtils.split(sourceKey, ".");
			List<List<Pair<Long, String>>> configData = prepareMappingParam(sourceKeyArray, sourceType, dataEntity);
			if (!configData.isEmpty()) {
				data.addAll(configData);
			}
		}
		return data;
	}

	/**
	 * 检查本次保存是否需要填充 true:有待填充字段为空需要调用成本中心填值服务 false:无须调用成本中心填值服务
	 * 
	 * @param fillKey 待填充字段路径
	 * @param batchDataEntities 本批数据包
	 */
	private Boolean checkNeedFill(String fillKey, List<DynamicObject> batchDataEntities) {
		String[] fillKeyArray = StringUtils.split(fillKey, ".");
		for (DynamicObject dataEntity : batchDataEntities) {
			if (fillKeyArray != null) {

				DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
				dynamicObjectCollection.add(dataEntity);

				List<DynamicObjectCollection> allData = new ArrayList<>();
				allData.add(dynamicObjectCollection);

				for (int i = 0; i < fillKeyArray.length; i++) {
					if (i != fillKeyArray.length - 1) {
						List<DynamicObjectCollection> temp = new ArrayList<>();
						for (DynamicObjectCollection collection : allData) {
							for (DynamicObject dynamicObject : collection) {
								temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
							}
						}
						allData = temp;
					} else {
						for (DynamicObjectCollection collection : allData) {
							for (DynamicObject dynamicObject : collection) {
								Object object = dynamicObject.get(fillKeyArray[i]);
								if (object == null) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty map when the call throws; a null from the service reaches the caller, which
	 * checks for it.
	 */
	public Map<String, List<Pair<String, String>>> callCostCenterConfig(String entityName, Long billType) {
		Map<String, List<Pair<String, String>>> result = new HashMap<>(8);
		try {
			result = (Map<String, List<Pair<String, String>>>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"CostCenterService", "getMappingFieldByEntity", new Object[] { entityName, billType });
		} catch (Exception e) {
			logger.info("调用成本中心接口取成本中心取值配置失败：{}", e);
		}
		return result;
	}

	public Map<String, Object> callCostCenterMapping(List<Pair<List<List<Pair<Long, String>>>, Date>> data) {
		Map<String, Object> ccResult = new HashMap<>(8);
		try {
			ccResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "CostCenterService",
					"getCostCenterByMappingParam", new Object[] { data });
		} catch (Exception exception) {
			logger.info("调用成本中心接口取成本中心取值配置失败：{}", exception);
		}
		return ccResult;
	}

	/**
	 * Uses the same path walk as checkNeedFill and adds one inner list per row reached at the last
	 * level. Each list holds the field's Long value, or the referenced object's "id", paired with
	 * sourceType; for any other value, including null, the list is empty but still added.
	 * "entry.material" over 3 rows yields 3 lists.
	 */
	public List<List<Pair<Long, String>>> prepareMappingParam(String[] sourceKeyArray, String sourceType, DynamicObject dataEntity) {
		List<List<Pair<Long, String>>> configData = new ArrayList<>();

		if (sourceKeyArray != null && sourceKeyArray.length > 0) {
			DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
			dynamicObjectCollection.add(dataEntity);

			List<DynamicObjectCollection> allData = new ArrayList<>();
			allData.add(dynamicObjectCollection);

			for (int i = 0; i < sourceKeyArray.length; i++) {
				if (i != sourceKeyArray.length - 1) {
					List<DynamicObjectCollection> temp = new ArrayList<>();
					for (DynamicObjectCollection collection : allData) {
						for (DynamicObject dynamicObject : collection) {
							temp.add(dynamicObject.getDynamicObjectCollection(sourceKeyArray[i]));
						}
					}
					allData = temp;
				} else {

					if (allData != null && allData.size() > 0) {
						for (DynamicObjectCollection collection : allData) {
							for (DynamicObject dynamicObject : collection) {
								List<Pair<Long, String>> entryVal = new ArrayList<>();
								Object singleData = dynamicObject.get(sourceKeyArray[i]);

								if (singleData instanceof Long) {
									entryVal.add(Pair.of((Long) singleData, sourceType));
								} else if (singleData instanceof DynamicObject) {
									entryVal.add(Pair.of(((DynamicObject) singleData).getLong("id"), sourceType));
								}

								configData.add(entryVal);

							}
						}
					}
				}
			}
		}
		return configData;
	}

	/**
	 * Result k goes to entity k; entities past the end of the result list are only logged. At the
	 * target level, row j gets pair j, and rows beyond the pair list reuse its last pair: 3 rows
	 * and 1 pair fill all 3 rows with that pair.
	 */
	private void fillCostCenterVal(String fillKey, List<List<Pair<Long, String>>> idCcIdNamesList,
			List<DynamicObject> dataEntities) {
		for (int k = 0; k < dataEntities.size(); k++) {
			DynamicObject dataEntity = dataEntities.get(k);
			if (k < idCcIdNamesList.size()) {
				List<Pair<Long, String>> valList = idCcIdNamesList.get(k);
				String[] fillKeyArray = StringUtils.split(fillKey, ".");
				if (fillKeyArray != null) {

					DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
					dynamicObjectCollection.add(dataEntity);

					List<DynamicObjectCollection> allData = new ArrayList<>();
					allData.add(dynamicObjectCollection);

					for (int i = 0; i < fillKeyArray.length; i++) {
						if (i != fillKeyArray.length - 1) {
							List<DynamicObjectCollection> temp = new ArrayList<>();
							for (DynamicObjectCollection collection : allData) {
								for (DynamicObject dynamicObject : collection) {
									temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
								}
							}
							allData = temp;
						} else {

							for (DynamicObjectCollection collection : allData) {

								for (int j = 0; j < collection.size(); j++) {
									if (j < valList.size()) {
										Pair<Long, String> idName = valList.get(j);
										// The placeholder cost center carries only id and name
										// from the service.
										DynamicObject costCenter = BusinessDataServiceHelper
												.newDynamicObject("bos_costcenter");
										costCenter.set("id", idName.getKey());
										costCenter.set("name", idName.getValue());
										Object target = collection.get(j).get(fillKeyArray[i]);

										// Writes only when the id is non-zero and the target is
										// empty both as a raw value and as a referenced object, so
										// existing values are never overwritten.
										if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L
												&& target == null
												&& collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
											collection.get(j).set(fillKeyArray[i], costCenter);
										}
									} else if (!valList.isEmpty()) {
										Pair<Long, String> idName = valList.get(valList.size() - 1);
										DynamicObject costCenter = BusinessDataServiceHelper
												.newDynamicObject("bos_costcenter");
										costCenter.set("id", idName.getKey());
										costCenter.set("name", idName.getValue());
										Object target = collection.get(j).get(fillKeyArray[i]);

										if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L
												&& target == null
												&& collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
											collection.get(j).set(fillKeyArray[i], costCenter);
										}
									}
								}
							}
						}
					}
				}

			} else {
				logger.info("返回待填充的数组长度与待填充的长度不一致");
			}

		}

	}

	/**
	 * Calls the config service again, since this event runs separately from the operation
	 * transaction.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		Map<String, List<Pair<String, String>>> result = callCostCenterConfig(billEntityType.getName(), 0L);
		if (result != null && !result.isEmpty()) {
			for (Map.Entry<String, List<Pair<String, String>>> fillKeyMappingEntry : result.entrySet()) {
				String fillKey = fillKeyMappingEntry.getKey();
				if (StringUtils.isEmpty(fillKey)) {
					continue;
				}

				String[] sourcebdfieldVal = fillKey.split("\\.");

				if (sourcebdfieldVal.length == 0) {
					continue;
				}
				// Field keys are plain field names, so only the last path segment is added, e.g.
				// "costcenter" for "entry.costcenter".
				addField(sourcebdfieldVal[sourcebdfieldVal.length - 1], e);
				for (Pair<String, String> value : fillKeyMappingEntry.getValue()) {
					if (StringUtils.isEmpty(value.getKey())) {
						continue;
					}
					sourcebdfieldVal = value.getKey().split("\\.");

					if (sourcebdfieldVal.length == 0) {
						continue;
					}

					addField(sourcebdfieldVal[sourcebdfieldVal.length - 1], e);
				}
			}
		}
	}

	private void addField(String fieldName, PreparePropertysEventArgs e) {
		// Skips empty names and names already requested, so no key is added twice.
		if (!StringUtils.isEmpty(fieldName) && !e.getFieldKeys().contains(fieldName)) {
			e.getFieldKeys().add(fieldName);
		}
	}

}
