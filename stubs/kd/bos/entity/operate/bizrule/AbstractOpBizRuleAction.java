// Stand-in for the platform class kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction: a rule action of an operation.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOpBizRuleAction {

    protected MainEntityType billEntityType;

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
