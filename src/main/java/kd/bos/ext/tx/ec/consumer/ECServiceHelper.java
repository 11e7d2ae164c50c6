/*
 * Registers the current local transaction as a participant in an eventual-consistency distributed
 * transaction. The short overloads take the calling class as the scene code. They turn an entity
 * type plus ids into "entityName#id" keys and string ids, and all of them end in the full execute,
 * which needs an open transaction. Before it registers, initKdtxScenes makes sure the scene and
 * branch scene exist in the bos_kdtx_scenes data, and it caches the pairs it has checked per
 * tenant and account in a static map. The thread-local scene name lets a caller set the
 * description of a scene that is created on that thread.
 */
package kd.bos.ext.tx.ec.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 最终一致性事务服务注册协助类。
 */
public class ECServiceHelper {
	private static final String MODULE = "bos-ext-bd";
	private static Log logger = LogFactory.getLog(BaseECService.class);
	private static final String METHOD_NAME = "execute";

	// <租户#账套, 场景#分支场景集合>，缓存已初始化的业务场景
	private static Map<String, Set<String>> scenesMap = new ConcurrentHashMap<>(16);

	/**
	 * Must be set on the calling thread before execute runs; when it is unset or empty, a newly
	 * created scene keeps the scene code as its description.
	 */
	private final static ThreadLocal<String> threadLocalSceneName = new ThreadLocal<>();

	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param,
			IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
		// This overload passes no DBRoute (the delegate gets null), so an earlier write in the
		// current transaction context is required; otherwise it throws and points to the DBRoute
		// overload.
		if (TX.getWrittenRouteKey() == null) {
			throw new RuntimeException(ResManager.loadKDString(
					"上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE));
		}
		// 获取调用方类名
		String scenesCode = getCallerClassName();
		execute(cloudId, appId, serviceName, param, scenesCode, businessEntityType, businessIds, async);
	}

	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute,
			IDataEntityType businessEntityType, List<Long> businessIds, boolean async) throws Exception {
		// There is no written-route check here because the route is given explicitly; serviceName
		// is also used as the branch scene code.
		String scenesCode = getCallerClassName();
		List<String> businessInfo = new ArrayList<>(businessIds.size());
		List<String> bizIds = new ArrayList<>(businessIds.size());
		// For ids [1000001, 1000002] on entity bos_org this builds businessInfo
		// ["bos_org#1000001", "bos_org#1000002"] and bizIds ["1000001", "1000002"].
		for (Long businessId : businessIds) {
			businessInfo.add(businessEntityType.getName() + "#" + businessId);
			bizIds.add(String.valueOf(businessId));
		}
		execute(cloudId, appId, serviceName, param, dbRoute, scenesCode, serviceName, businessInfo, bizIds, async);
	}

	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, String scenesCode,
			IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
		// 判断上文中是否已写库
		if (TX.getWrittenRouteKey() == null) {
			throw new RuntimeException(ResManager.loadKDString(
					"上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE));
		}
		List<String> businessInfo = new ArrayList<>(businessIds.size());
		List<String> bizIds = new ArrayList<>(businessIds.size());
		for (Long businessId : businessIds) {
			businessInfo.add(businessEntityType.getName() + "#" + businessId);
			bizIds.add(String.valueOf(businessId));
		}
		// Passes a null DBRoute and reuses serviceName as the branch scene code.
		execute(cloudId, appId, serviceName, param, null, scenesCode, serviceName, businessInfo, bizIds, async);
	}

	/**
	 * 最终一致性服务。注册本地事务，并注册回调服务信息。
	 *
	 * 必须在事务内注册，以便分支事务能关联分布式事务。
	 *
	 * @param cloudId
	 *            当前应用的云
	 * @param appId
	 *            当前应用
	 * @param serviceName
	 *            服务名称，同时作为业务类型
	 * @param param
	 *            方法信息及参数。
	 * @param dbRoute
	 *            分支事务库路由定义
	 * @param scenesCode
	 *            场景编码
	 * @param branchScenesCode
	 *            分支场景编码
	 * @param businessInfo
	 *            业务数据，记录业务对象的标识，如:"bos_org#1000001" 确定唯一的业务数据。
	 * @param bizIds
	 *            业务数据对象主键id集合
	 * @param async
	 * 	  		是否异步提交
	 */
	@SdkInternal
	public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute,
			String scenesCode, String branchScenesCode, List<String> businessInfo, List<String> bizIds, boolean async) {
		// 判断是否在事务内部注册
		if (!TX.inTX()) {
			throw new RuntimeException(ResManager
					.loadKDString("最终一致性服务必须在事务内注册。",
							"ECServiceHelper_1", MODULE));
		}

		// 初始化数据中心的业务场景信息(如果不存在)
		initKdtxScenes(scenesCode, branchScenesCode);

		// 初始化事务全局上下文。
		if (!ECGlobalSession.isExistDtx()) {
			// Only the first registration in a context opens the global session with this scene
			// code and route; later calls in the same distributed transaction only add
			// participants, so their scene code and dbRoute are not used to begin it.
			ECGlobalSession.begin(scenesCode, dbRoute);
		}
		// 添加事务参与者，声明参与者回调方法。
		ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);

		// 维护业务类型、业务数据
		ECGlobalSession.setBusinessType(serviceName);
		ECGlobalSession.setBusinessInfo(businessInfo);
		// 设置是否异步提交
		ECGlobalSession.setAsync(async);
	}

	/**
	 * 在独立事务中初始化数据中心的场景及分支场景信息，异常时回滚并记录日志。
	 *
	 * @param scenesCode
	 * @param branchScenesCode
	 */
	private static void initKdtxScenes(String scenesCode, String branchScenesCode) {
		// Runs in its own transaction (requiresNew), so the scene insert commits or rolls back
		// apart from the caller's transaction; every return inside the try closes the handle and
		// ends that transaction.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				RequestContext requestContext = RequestContext.get();
				// 获取当前上下文的缓存。
				String key = requestContext.getTenantId() + "#" + requestContext.getAccountId();
				// For tenant t1, account 100, scene A and branch B, the key is "t1#100" and the
				// cached value is "A#B".
				String value = scenesCode + "#" + branchScenesCode;
				Set<String> scenesSet = scenesMap.get(key);
				// A cache hit skips the database entirely; the cache lives in this process and
				// holds only pairs that this process has saved.
				if (scenesSet != null && scenesSet.contains(value)) {
					return;
				}
				// 没有查询到缓存值，检查是否存在该场景：bos_kdtx_scenes 数据中心
				QFilter filter = new QFilter("code", "=", scenesCode);
				String selectFields = "entryentity,entryentity.b_code,entryentity.b_desc";
				DynamicObject scenesInfo = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes",
						selectFields, new QFilter[]{filter});
				if (scenesInfo == null) {
					scenesInfo = BusinessDataServiceHelper.newDynamicObject("bos_kdtx_scenes");
					scenesInfo.set("code", scenesCode);
					scenesInfo.set("tx_desc", scenesCode);

					// The thread-local name is read only when a new scene is created; it is cleared
					// on every path when this method ends.
					String sceneName = threadLocalSceneName.get();
					if (StringUtils.isEmpty(sceneName))
						scenesInfo.set("tx_desc", scenesCode);
					else
						scenesInfo.set("tx_desc", sceneName);

				}
				// 下钻检查是否存在该分支场景。
				DynamicObjectCollection entry = scenesInfo.getDynamicObjectCollection("entryentity");
				// If the branch row already exists, nothing is saved and the pair is not cached,
				// so the next call for it queries again.
				for (DynamicObject row : entry) {
					String bCode = row.getString("b_code");
					if (branchScenesCode.equals(bCode)) {
						return;
					}
				}
				// 不存在该分支场景，增加分支场景
				DynamicObject entryRow = entry.addNew();
				entryRow.set("b_code", branchScenesCode);
				entryRow.set("b_desc", branchScenesCode);
				// 写入该场景数据。
				SaveServiceHelper.save(new DynamicObject[] {scenesInfo});

				// 初始化scenesSet
				if (scenesSet == null) {
					// computeIfAbsent keeps one shared set per key when two threads miss at the
					// same time, and the concurrent set lets adds run without a lock.
					scenesSet = scenesMap.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet(16));
				}
				// 加入缓存。
				scenesSet.add(value);
			} catch (Exception e) {
				// Only the inner transaction is rolled back and nothing is rethrown, so execute
				// still registers the participant even if the scene could not be saved.
				txHandle.markRollback();
				logger.error("服务调用异常:", e);
			} finally {
				// 处理完后删除，防止存在内存泄露问题。
				threadLocalSceneName.remove();
			}
		}
	}

	// 获取调用方的类名
	private static String getCallerClassName() {
		Throwable throwable = new Throwable();
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();

		// Stops one short of the end so that i + 1 is always a valid index; for example, the stack
		// [getCallerClassName, ECServiceHelper.execute, com.x.Caller.run] returns com.x.Caller.
		for (int i = 0; i < stackTraceElements.length - 1; i++) {
			StackTraceElement ste = stackTraceElements[i];
			if (METHOD_NAME.equals(ste.getMethodName())) {
				StackTraceElement callerSTE = stackTraceElements[i + 1];
				String className = callerSTE.getClassName();
				if (!ECServiceHelper.class.getName().equals(className)) {
					return className;
				}
			}
		}
		// If no frame matches, the scene code is an empty string.
		return "";
	}

	/**
	 * 设置新建场景时使用的场景名称，使用后在initKdtxScenes中删除。
	 *
	 * @param sceneName
	 */
	public static void setThreadLocalSceneName(String sceneName){
		threadLocalSceneName.set(sceneName);
	}
}
