// Stand-in for the platform enum kd.bos.form.ShowType: where a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
