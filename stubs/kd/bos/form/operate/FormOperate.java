// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation of a page with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final OperateOption option = new OperateOption();

    public OperateOption getOption() {
        return option;
    }
}
