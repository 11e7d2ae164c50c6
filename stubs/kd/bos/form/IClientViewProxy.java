// Stand-in for the platform interface kd.bos.form.IClientViewProxy: what a page sends to the client.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
