/*
 * Wraps DispatchServiceHelper calls to ISV, business, BOS and published external services so that
 * each call is timed and reported through BizMetricsServiceHelper.record. ISV, business and BOS
 * calls share the first handleMservice overload, which can first check the gbs_biz_mservice
 * registration table through checkServiceExit and throw a 404 KDBizException when no row matches.
 * External calls use the second overload, which has no registration check. Both overloads record
 * the metric in a finally block, so a failed or rejected call is still reported with its elapsed
 * milliseconds and its calling class.
 */
package kd.bos.ext.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "Constellation Business Microservice Invocation Entry")
public class BizDispatchServiceHelper {

    private static final Log logger = LogFactory.getLog(BizDispatchServiceHelper.class);
    /**
     * These tags are also the service_type values filtered in gbs_biz_mservice and the switch keys
     * in handleMservice.
     */
    public static final String ISV = "isv";
    public static final String BIZ = "biz";
    public static final String BOS = "bos";
    public static final String ISC = "isc";


    /**
     * 调用ISV类型的微服务
     *
     * @param throwExNoRegister      true:当服务名、方法名不存在gbs_biz_mservice这个表中时抛出异常
     * @param factoryQualifiedPrefix 目标云id
     * @param appId                  目标应用id
     * @param serviceName            接口应用名
     * @param methodName             接口方法名
     * @param paras                  调用参数
     */
    public static <T> T invokeService(boolean throwExNoRegister, String factoryQualifiedPrefix, String appId,
                                      String serviceName, String methodName, Object... paras) {
        return handleMservice(throwExNoRegister, ISV, factoryQualifiedPrefix, appId, serviceName, methodName, paras);
    }


    /**
     * 调用业务微服务
     *
     * @param throwExNoRegister true:当服务名、方法名不存在gbs_biz_mservice这个表中时抛出异常
     * @param cloudId           目标云id
     * @param appId             目标应用id
     * @param serviceName       接口应用名
     * @param methodName        接口方法名
     * @param paras             调用参数
     */
    public static <T> T invokeBizService(boolean throwExNoRegister, String cloudId, String appId,
                                         String serviceName, String methodName, Object... paras) {
        return handleMservice(throwExNoRegister, BIZ, cloudId, appId, serviceName, methodName, paras);
    }


    /**
     * 调用BOS服务
     *
     * @param throwExNoRegister true:当服务名、方法名不存在gbs_biz_mservice这个表中时抛出异常
     * @param appId             目标应用id
     * @param serviceName       接口应用名
     * @param methodName        接口方法名
     * @param paras             调用参数
     */
    public static Object invokeBOSService(boolean throwExNoRegister, String appId, String serviceName, String methodName, Object... paras) {
        // BOS calls pass "bos" as both type and cloud id, so the registration check for them needs
        // a row whose cloudid is "bos".
        return handleMservice(throwExNoRegister, BOS, BOS, appId, serviceName, methodName, paras);
    }


    /**
     * 调用发布的API和SERVICE
     */
    public static <T> T invokeExternalService(String callerAppId, String apiNumber, Map<String, Object> params) {
        return handleMservice(callerAppId, apiNumber, params);
    }


    /**
     * 验证服务是否存在
     *
     * @param type    服务类型
     * @param cloudId 目标云id
     * @param appId   目标应用id
     */
    public static boolean checkServiceExit(String type, String cloudId, String appId, String serviceName, String methodName) {
        // A service counts as registered only when a single row matches all five columns at once.
        QFilter filter = new QFilter("method", "=", methodName).
                and("service_name", "=", serviceName).
                and("appid", "=", appId).
                and("cloudid", "=", cloudId).
                and("service_type", "=", type);
        return QueryServiceHelper.exists("gbs_biz_mservice", filter.toArray());
    }


    /**
     * ISV + BIZ + BOS
     */
    private static <T> T handleMservice(boolean throwExNoRegister, String type, String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // The system property enables the registration check for every call, whatever flag the
        // caller passes; any value other than the exact string "true" leaves it off.
        boolean sysThrowEx = System.getProperty("biz.servicehelper.throw.ex", "false").equals("true");
        long startTime = System.currentTimeMillis();
        T result = null;
        try {
            // The check runs after the flag test, so the table is queried only when a check is
            // requested.
            if ((throwExNoRegister || sysThrowEx) && !checkServiceExit(type, cloudId, appId, serviceName, methodName)) {
                // For example, cloud "c", app "a", service "S" and method "m" produce "c#a#S#m" in
                // the error message.
                String mserviceName = String.format("%s#%s#%s#%s", cloudId, appId, serviceName, methodName);
                String msg = String.format(ResManager.loadKDString("业务微服务登记(gbs_biz_mservice)中不存在：%s", "BizDispatchServiceHelper_1", "bos-ext-bd", new Object[0]), mserviceName);
                logger.error(msg);
                // The exception is thrown inside the try block, so the finally block still records
                // a metric for the rejected call.
                throw new KDBizException(new ErrorCode("404", msg));
            }
            switch (type) {
                case ISV:
                    // The cast to T is unchecked, so a result of the wrong type fails at the
                    // caller's assignment rather than here.
                    result = (T) DispatchServiceHelper.invokeService(cloudId, appId, serviceName, methodName, paras);
                    break;
                case BIZ:
                    result = (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
                    break;
                case BOS:
                    result = (T) DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, paras);
                    break;
                // The public entry points pass only ISV, BIZ or BOS, so this branch is never
                // reached from them; if it were, null would be returned without any dispatch.
                default:
                    break;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>();
            labels.put("type", type);
            labels.put("cloudId", cloudId);
            labels.put("appId", appId);
            labels.put("serviceName", serviceName);
            labels.put("methodName", methodName);
            // The value is elapsed milliseconds as text; a start of 1000 and an end of 1250 give
            // "250".
            labels.put("time", String.valueOf(endTime - startTime));
            labels.put("throwExNoRegister", String.valueOf(throwExNoRegister));

            try {
                // Stack index 3 skips getStackTrace, handleMservice and the public invoke method,
                // which leaves the class that called the helper; a shorter trace throws, and the
                // catch block records "unknown".
                labels.put("className", Thread.currentThread().getStackTrace()[3].getClassName());
            } catch (Exception e) {
                labels.put("className", "unknown");
            }
            // 构建metrics并上报
            BizMetricsServiceHelper.record(appId, "gbs_biz_mservice", "BizDispatchServiceHelper", new Date(), labels, 1.0);
        }
        return result;
    }


    /**
     * ISC
     */
    private static <T> T handleMservice(String callerAppId, String apiNumber, Map<String, Object> params) {
        long startTime = System.currentTimeMillis();
        T result = null;
        try {
            // External calls skip any registration check because this overload has no
            // throwExNoRegister flag.
            result = (T) DispatchServiceHelper.invokeExternalService(callerAppId, apiNumber, params);
        } finally {
            long endTime = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>();
            labels.put("type", ISC);
            labels.put("cloudId", ISC);
            // Every external call is recorded under the fixed app "iscb.cic", and the real caller
            // goes only in the callerAppId label.
            labels.put("appId", "iscb.cic");
            labels.put("callerAppId", callerAppId);
            labels.put("apiNumber", apiNumber);
            labels.put("time", String.valueOf(endTime - startTime));
            try {
                // The depth is the same as in the other overload: getStackTrace, this method and
                // invokeExternalService come before the outside caller.
                labels.put("className", Thread.currentThread().getStackTrace()[3].getClassName());
            } catch (Exception e) {
                labels.put("className", "unknown");
            }
            // 构建metrics并上报
            BizMetricsServiceHelper.record("iscb.cic", "gbs_biz_mservice", "BizDispatchServiceHelper", new Date(), labels, 1.0);
        }
        return result;
    }
}
