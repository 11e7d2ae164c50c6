/*
 * Runs the cost center fill action over example bills and checks which entry rows get a cost
 * center from the registered mapping service. Each row is shown as id and name, or as a dash when
 * empty.
 */
package kd.bos.ext.bd.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.example.Example;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class CostCenterFillOpActionTest {

    private static List<String> costCenters(DynamicObject bill) {
        List<String> out = new ArrayList<>();
        // One string per entry row, in row order, via the example's display helper.
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            out.add(Example.fillShow(row.getDynamicObject("costcenter")));
        }
        return out;
    }

    @Test
    void saveFillsOnlyEmptyRowsFromTheMapping() {
        Example.costCenterService();
        DynamicObject[] bills = Example.costBills();
        DynamicObject manual = bills[1].getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costcenter");

        // runFill must report costcenter and material, in that order.
        assertEquals(List.of("costcenter", "material"), Example.runFill(new CostCenterFillOpAction(), bills));
        assertEquals(List.of("[8001, Assembly]", "[8002, Packing]"), costCenters(bills[0]));
        // A cost center entered by hand stays the very same object; only the empty second row is
        // filled.
        assertSame(manual, bills[1].getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costcenter"));
        assertEquals("[8002, Packing]", costCenters(bills[1]).get(1));
        // The third bill's row stays empty.
        assertEquals(List.of("-"), costCenters(bills[2]));
    }

    @Test
    void aBillWithoutSourceRowsLeavesTheOthersTheirOwnAnswers() {
        Example.costCenterService();
        DynamicObject[] bills = Example.costBills();
        // A bill with no entry rows, placed first in the batch.
        DynamicObject noRows = new DynamicObject(bills[0].getDataEntityType());

        Example.runFill(new CostCenterFillOpAction(), noRows, bills[0]);

        // The empty bill must not shift or drop the answers meant for the second bill.
        assertEquals(List.of("[8001, Assembly]", "[8002, Packing]"), costCenters(bills[0]));
    }

    @Test
    void rowsBeyondTheReturnedPairsTakeTheLastPair() {
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("ex_ccheadbill", "scm"));
        // Maps the header dept, an admin org, to cost center 8005 for org 501.
        Example.costCenterService().map("ex_ccheadbill", "entryentity.costcenter", Pair.of("dept", "bos_adminorg"))
                .put("bos_adminorg", 501, 8005, "Office");
        DynamicObject bill = Example.fillSet(new DynamicObject(type), "dept", Example.fillRef("bos_adminorg", "id", 501L));
        for (int i = 0; i < 3; i++) {
            Example.fillRow(bill, "entryentity");
        }

        Example.runFill(new CostCenterFillOpAction(), bill);

        // All three rows get 8005 Office from the one mapping, so rows beyond the returned results
        // reuse the last one.
        assertEquals(Collections.nCopies(3, "[8005, Office]"), costCenters(bill));
    }
}
