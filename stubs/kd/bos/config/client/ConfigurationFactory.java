// Stand-in for the platform class kd.bos.config.client.ConfigurationFactory: the global settings are the system properties.
package kd.bos.config.client;

import java.util.Properties;

public class ConfigurationFactory {

    public static Properties getGlobalConfiguration() {
        return System.getProperties();
    }
}
