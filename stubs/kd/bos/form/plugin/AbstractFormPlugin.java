// Stand-in for the platform class kd.bos.form.plugin.AbstractFormPlugin: a plug-in of a page, told of its events.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public abstract class AbstractFormPlugin {

    private final Map<String, String> pageCache = new HashMap<>();

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public void registerListener(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }
}
