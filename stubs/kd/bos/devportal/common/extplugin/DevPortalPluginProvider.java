// Stand-in for the platform class kd.bos.devportal.common.extplugin.DevPortalPluginProvider: the registered plug-in classes.
package kd.bos.devportal.common.extplugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DevPortalPluginProvider {

    private static final Map<Class<?>, Class<?>> PLUGINS = new ConcurrentHashMap<>();

    public static <T> void addPlugin(Class<T> type, Class<? extends T> pluginClass) {
        PLUGINS.put(type, pluginClass);
    }

    /**
     * A new instance of the class registered for the type, or null when none is.
     */
    public static <T> T getPlugin(Class<T> type) throws ReflectiveOperationException {
        Class<?> pluginClass = PLUGINS.get(type);
        return pluginClass == null ? null : type.cast(pluginClass.getDeclaredConstructor().newInstance());
    }
}
