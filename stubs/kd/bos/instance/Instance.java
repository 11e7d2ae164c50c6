// Stand-in for the platform class kd.bos.instance.Instance: this node's names, read from system properties.
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "local-1");
    }

    public static String getAppName() {
        return System.getProperty("appName", "bos-ext-bd");
    }
}
