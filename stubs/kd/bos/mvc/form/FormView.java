// Stand-in for the platform class kd.bos.mvc.form.FormView: a page with its controls, child pages, plug-ins and client output.
package kd.bos.mvc.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, IFormView> views = new HashMap<>();

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Deque<String> clientCallBacks = new ArrayDeque<>();

    /**
     * What went to the client, in order: {action name, parameter}, where a control method is
     * named "key.method" and its parameter is its argument array.
     */
    private final List<Object[]> clientActions = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private DynamicObject dataEntity;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormView addControl(Control control) {
        controls.put(control.getKey(), control);
        return this;
    }

    public FormView addView(IFormView view) {
        views.put(view.getPageId(), view);
        return this;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * The client answers the queued callbacks: each reaches every plug-in.
     */
    public void fireClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.poll();
            plugins.forEach(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name)));
        }
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T)controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String name) {
                return dataEntity == null ? null : dataEntity.get(name);
            }

            @Override
            public DynamicObject getDataEntity() {
                return dataEntity;
            }
        };
    }

    /**
     * Only IClientViewProxy is served here, and only as a recorder into clientActions; any other
     * type gives null, whereas the platform view also hands out its other services.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(type == IClientViewProxy.class ? new IClientViewProxy() {
            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                clientActions.add(new Object[] {key + "." + methodName, args});
            }

            @Override
            public void addAction(String actionName, Object param) {
                clientActions.add(new Object[] {actionName, param});
            }
        } : null);
    }

    /**
     * The form is only recorded in shownForms and never opened, unlike the platform, which sends
     * it to the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The delay is ignored in this stub, so the callback waits only for fireClientCallBacks; the
     * platform calls back after that many milliseconds.
     */
    @Override
    public void addClientCallBack(String name, int delay) {
        clientCallBacks.add(name);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }
}
