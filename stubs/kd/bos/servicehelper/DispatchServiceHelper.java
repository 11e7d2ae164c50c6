// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: calls the services registered in this JVM by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * Registers a service object of cloud/app/service; the host does this for the other apps.
     */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static void unregister(String cloudId, String appId, String serviceName) {
        SERVICES.remove(cloudId + "/" + appId + "/" + serviceName);
    }

    /**
     * Registers a published API by its number.
     */
    public static void registerApi(String apiNumber, Function<Map<String, Object>, Object> api) {
        SERVICES.put(apiNumber, api);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return invoke(cloudId + "/" + appId + "/" + serviceName, methodName, paras);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... paras) {
        return invoke(factoryQualifiedPrefix + "/" + appId + "/" + serviceName, methodName, paras);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        return invoke("bos/" + appId + "/" + serviceName, methodName, paras);
    }

    @SuppressWarnings("unchecked")
    public static Object invokeExternalService(String callerAppId, String apiNumber, Map<String, Object> params) {
        Object api = SERVICES.get(apiNumber);
        if (api == null) {
            throw new IllegalStateException("No API " + apiNumber);
        }
        return ((Function<Map<String, Object>, Object>)api).apply(params);
    }

    private static Object invoke(String key, String methodName, Object[] paras) {
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalStateException("No service " + key);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                try {
                    return method.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + key + "." + methodName);
    }
}
