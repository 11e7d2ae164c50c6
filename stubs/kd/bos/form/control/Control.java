// Stand-in for the platform class kd.bos.form.control.Control: a control of a page, by key.
package kd.bos.form.control;

public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
