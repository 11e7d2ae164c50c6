/*
 * Builds a business-metric record from the caller's arguments, the current request context
 * (tenant, account, trace id) and the running instance (cluster, instance id, app name),
 * serializes it to JSON with fastjson and offers it to the Kafka blocking queue. Both entry points
 * first call isEnable and return silently when it is false. record writes only to the bizlog
 * topic, while bizMetrics writes the same JSON to the bizmetrics topic and then to the bizlog
 * topic.
 */
package kd.bos.ext.bd.metrics;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;
import kd.bos.logging.logback.kafka.KafkaMessage;

public class BizMetricsServiceHelper
{

	protected static final Log logger =  LogFactory.getLog(BizMetricsServiceHelper.class);

	/**
	 * Topic names are built once, at class load, from the cluster name, so every message from this
	 * class goes to topics prefixed with that cluster.
	 */
	private static final String TOPIC_BIZLOG= Instance.getClusterName() + "-bizlog";
	private static final String TOPIC_BIZMETRICS = Instance.getClusterName() + "-bizmetrics";

	private static final String KEY_ENABLE = "bizMetrics.enable";

	/**
	 * 打印业务指标，以json形式写入业务日志队列
	 * @param app 应用
	 * @param form 业务实体
	 * @param number 编码
	 * @param bizDate 业务日期
	 * @param labels 标签
	 * @param value 值
	 */
	public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels, double value)
	{
		if(!isEnable())
		{
			return;
		}
		
		BizLogObject bizLog = new BizLogObject();
		
		RequestContext ctx = RequestContext.get();
	    bizLog.setTenantid(ctx.getTenantId());
	    bizLog.setAccountid(ctx.getAccountId());

		bizLog.setApp(app);
		bizLog.setForm(form);
		bizLog.setFnumber(number);
		bizLog.setCluster(Instance.getClusterName());
		bizLog.setInstance(Instance.getInstanceId());
		bizLog.setAppName(Instance.getAppName());
		bizLog.setBizDate(bizDate);
		bizLog.setLabels(labels);
		bizLog.setTraceid(ctx.getTraceId());	
		bizLog.setValue(value);	

		KafkaBlockingQueue.offer(new KafkaMessage(TOPIC_BIZLOG,JSONObject.toJSONString(bizLog)));
	}

	/**
	 * Same record as record() but without app and form, so those fields stay at whatever
	 * BizLogObject defaults to.
	 */
	public static void bizMetrics(String number, Date bizDate, Map<String, String> labels, double value)
	{
		if(!isEnable())
		{
			return;
		}

		BizLogObject bizLog = new BizLogObject();

		RequestContext ctx = RequestContext.get();
		bizLog.setTenantid(ctx.getTenantId());
		bizLog.setAccountid(ctx.getAccountId());

		bizLog.setFnumber(number);
		bizLog.setCluster(Instance.getClusterName());
		bizLog.setInstance(Instance.getInstanceId());
		bizLog.setAppName(Instance.getAppName());
		bizLog.setBizDate(bizDate);
		bizLog.setLabels(labels);
		bizLog.setTraceid(ctx.getTraceId());
		bizLog.setValue(value);

		// Serialized once so both topics receive an identical payload.
		String jsonString = JSONObject.toJSONString(bizLog);

		KafkaBlockingQueue.offer(new KafkaMessage(TOPIC_BIZMETRICS,jsonString));
		KafkaBlockingQueue.offer(new KafkaMessage(TOPIC_BIZLOG,jsonString));
	}

	/**
	 * 当前租户是否开启该功能
	 * 
	 * <pre>
	 * 通过系统属性设置：
	 * 如试点租户是tenant01，则配置如下：
	 * tenant01_bizMetrics.enable=true
	 * 全部租户都配置
	 * bizMetrics.enable=true
	 * </pre>
	 */
	public static boolean isEnable()
	{
		RequestContext context = RequestContext.get();
		// For tenant "t1" the key is "t1_bizMetrics.enable"; only when that property is unset does
		// the global "bizMetrics.enable" apply. The result is true only for the exact string
		// "true", so a tenant-level "false" overrides a global "true".
		String key = context.getTenantId() + "_" + KEY_ENABLE;
		String bizMetrics = System.getProperty(key, System.getProperty(KEY_ENABLE));
		return  Boolean.TRUE.toString().equals(bizMetrics);
	}
}
