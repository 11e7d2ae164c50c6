// Stand-in for the platform class kd.bos.mvc.list.ListView: a list page of one bill form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    private final String billFormId;

    public ListView(FormShowParameter formShowParameter, String billFormId) {
        super(formShowParameter);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
