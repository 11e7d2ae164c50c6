/*
 * Checks that the profit center fill action fills empty header, entry and sub-entry targets, keeps
 * values entered by hand, and turns a missing service into a KDBizException.
 */
package kd.bos.ext.bd.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.example.Example;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.junit.jupiter.api.Test;

class ProfitCenterFillOpActionTest {

    @Test
    void saveFillsEmptyTargetsOfBillsInEnabledOrgsOnly() {
        Example.profitCenterService();
        DynamicObject[] bills = Example.profitBills();
        DynamicObject manual = bills[0].getDynamicObjectCollection("entryentity").get(1).getDynamicObject("profitcenter");

        // runFill must report these five fields in this order.
        assertEquals(List.of("org", "profitcenter", "dept", "material", "project"),
                Example.runFill(new ProfitCenterFillOpAction(), bills));
        // Row 2 already held 9099, so it keeps it, while the empty header, row 1 and sub-row 1.1
        // are filled.
        assertEquals(List.of("header [9001, PC01, Sales]", "row 1 [9002, PC02, Hardware]", "row 1.1 [9003, PC03, Projects]",
                "row 2 [9099, PC99, Manual]"), Example.profitTargets(bills[0]));
        assertSame(manual, bills[0].getDynamicObjectCollection("entryentity").get(1).getDynamicObject("profitcenter"));
        // org 200 has no profit centers
        assertEquals(List.of("header -", "row 1 -", "row 1.1 -"), Example.profitTargets(bills[1]));
    }

    @Test
    void failingServiceAbortsWithKDBizException() {
        Example.profitCenterService();
        DynamicObject[] bills = Example.profitBills();
        // Removing the registered service makes the dispatch inside the action fail.
        DispatchServiceHelper.unregister("bd", "bd", "ProfitCenterService");

        // The action's hook is called directly; the exception message must name the missing
        // service.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new ProfitCenterFillOpAction().beforeExecuteOperationTransaction(new BeforeOperationArgs(bills)));
        assertTrue(e.getMessage().contains("No service bd/bd/ProfitCenterService"));
    }
}
