/*
 * Runs save, submit, audit and delete operations on bills carrying a business unique code and
 * checks which batch members are rejected and which codes end up reserved. Each test uses its own
 * code prefix, so reservations made in one test cannot collide with another's.
 */
package kd.bos.ext.bd.bizuniquecode;

import static kd.bos.ext.example.Example.operate;
import static kd.bos.ext.example.Example.storedUniqueCodes;
import static kd.bos.ext.example.Example.uniqueBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Submit;

class BizUniqueCodeFacadeTest {

    @AfterEach
    void tearDown() {
        // The off switch is a system property, so it is cleared after each test to keep it from
        // reaching the next one.
        System.clearProperty("noUniqueCodeCheck");
    }

    private static boolean stored(String code) {
        // Stored rows start with the code followed by @, so matching on code plus @ keeps, say,
        // V-1 from matching V-10.
        return storedUniqueCodes().stream().anyMatch(row -> row.startsWith(code + "@"));
    }

    @Test
    void validatorFlagsBatchAndStoredDuplicatesOnly() {
        operate(new Submit(), "submit", uniqueBill("V-0", "V-STORED"));
        DynamicObject twinA = uniqueBill("V-1", "V-TWIN");
        DynamicObject twinB = uniqueBill("V-2", "V-TWIN");
        DynamicObject clash = uniqueBill("V-3", "V-STORED");
        DynamicObject fine = uniqueBill("V-4", "V-FREE");
        DynamicObject empty = uniqueBill("V-5", "");

        Map<DynamicObject, List<String>> errors = operate(new Draft(), "save", twinA, twinB, clash, fine, empty);

        // Both twins and the bill clashing with the submitted V-STORED are flagged; the fine bill
        // and the bill with an empty code pass.
        assertEquals(3, errors.size());
        assertEquals(Collections.singletonList("单据的业务唯一码值重复: V-TWIN"), errors.get(twinA));
        assertTrue(errors.containsKey(twinB));
        assertEquals(Collections.singletonList("单据的业务唯一码值重复: V-STORED"), errors.get(clash));
        // The valid bill is still reserved, while the rejected twins reserve nothing.
        assertTrue(stored("V-FREE"));
        assertFalse(stored("V-TWIN"));
    }

    @Test
    void storedBillIsNotItsOwnDuplicateAndOtherOperationsAreNotChecked() {
        DynamicObject bill = uniqueBill("S-1", "S-OWN");
        operate(new Submit(), "submit", bill);
        // Resubmitting the same bill is not a duplicate of its own stored code, and audit is not
        // checked even for a clashing code.
        assertTrue(operate(new Submit(), "submit", bill).isEmpty());
        assertTrue(operate(new Object(), "audit", uniqueBill("S-2", "S-OWN")).isEmpty());
    }

    @Test
    void submitReservesAndDeleteReleases() {
        DynamicObject bill = uniqueBill("R-1", "R-CODE");
        operate(new Submit(), "submit", bill);
        assertTrue(stored("R-CODE"));

        operate(new Delete(), "delete", bill);
        assertFalse(stored("R-CODE"));
        // Once delete has released the code, another bill may save with it and reserve it again.
        assertTrue(operate(new Draft(), "save", uniqueBill("R-2", "R-CODE")).isEmpty());
        assertTrue(stored("R-CODE"));
    }

    @Test
    void changedCodeOfStoredBillFreesTheOldOne() {
        DynamicObject bill = uniqueBill("C-1", "C-OLD");
        operate(new Draft(), "save", bill);
        bill.set("uniquecode", "C-NEW");
        operate(new Draft(), "save", bill);

        // Saving the same bill with a new code frees the old reservation.
        assertFalse(stored("C-OLD"));
        assertTrue(stored("C-NEW"));
    }

    @Test
    void failedSaveNamesTheStoredCodeAndKeepsTheBatchOut() {
        operate(new Draft(), "save", uniqueBill("F-1", "F-HELD"));
        DynamicObject mover = uniqueBill("F-2", "F-MINE");
        operate(new Draft(), "save", mover);
        mover.set("uniquecode", "F-HELD");

        KDBizException e = assertThrows(KDBizException.class,
            () -> operate(new Draft(), "save", mover, uniqueBill("F-3", "F-OTHER")));

        // The error names the held code; the whole batch fails, so the other bill's code is not
        // reserved and the mover keeps its earlier one.
        assertEquals("单据的业务唯一码值已存在: F-HELD", e.getMessage());
        assertFalse(stored("F-OTHER"));
        assertTrue(stored("F-MINE"));
    }

    @Test
    void noUniqueCodeCheckTurnsValidationAndReservationOff() {
        operate(new Draft(), "save", uniqueBill("N-1", "N-CODE"));
        System.setProperty("noUniqueCodeCheck", "true");

        assertTrue(operate(new Draft(), "save", uniqueBill("N-2", "N-CODE"), uniqueBill("N-3", "N-NEW")).isEmpty());
        // With the switch on, the duplicate passes and the new code is not reserved either.
        assertFalse(stored("N-NEW"));
    }
}
