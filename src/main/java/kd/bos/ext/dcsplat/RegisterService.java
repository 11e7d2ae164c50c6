/*
 * Registers DcsServiceExtPlugin with DevPortalPluginProvider as the IDcsServiceExtPlugin
 * implementation when start() runs, while stop does nothing, getName returns null and isStarted
 * always returns false.
 */
package kd.bos.ext.dcsplat;

import kd.bos.devportal.common.extplugin.DevPortalPluginProvider;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.framework.lifecycle.Service;

public class RegisterService implements Service {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void start() {
        DevPortalPluginProvider.addPlugin(IDcsServiceExtPlugin.class, DcsServiceExtPlugin.class);
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }
}
