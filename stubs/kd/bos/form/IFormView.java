// Stand-in for the platform interface kd.bos.form.IFormView: an open page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IFormView getViewNoPlugin(String pageId);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int delay);

    String getPageId();
}
