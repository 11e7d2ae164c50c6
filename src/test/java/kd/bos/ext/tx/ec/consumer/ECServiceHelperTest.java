/*
 * Registers participants of a distributed transaction scene through the helper and checks the
 * global session it fills and the scene and branch rows it saves. Registration must happen inside
 * a transaction and, unless a database route is given, after the transaction has written to the
 * database; the scene is saved under the caller's class name or a given scene code.
 */
package kd.bos.ext.tx.ec.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.example.Example;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ECServiceHelperTest {

    @AfterEach
    void endSession() {
        // Ends the global session so the next test starts with none.
        ECGlobalSession.end();
    }

    private static List<String> branches(String scene) {
        QFilter[] filter = new QFilter("code", "=", scene).toArray();
        // Exactly one scene row must exist for the code; the b_code values of its entry rows are
        // the branches.
        assertEquals(1, QueryServiceHelper.query("bos_kdtx_scenes", "code", filter).size());
        return BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", "entryentity", filter)
                .getDynamicObjectCollection("entryentity").stream().map(row -> row.getString("b_code")).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void participantIsRegisteredAfterAWrite() {
        try (TXHandle tx = TX.required()) {
            // Saving the bill is the write that lets registration go ahead.
            DynamicObject bill = Example.saveEcBill("T-EC-1");
            long id = bill.getLong("id");
            Param param = new Param("confirm", id);
            ECServiceHelper.execute("t_cloud", "t_app", "t_ec_job", param, bill.getDataEntityType(), List.of(id), true);
            Map<String, Object> session = ECGlobalSession.get();
            // Without a scene code, the calling class name becomes the scene code.
            assertEquals(getClass().getName(), session.get("scenesCode"));
            Map<String, Object> participant = ((List<Map<String, Object>>)session.get("participants")).get(0);
            // The participant keeps the very Param passed in, and ids are stored as strings.
            assertSame(param, participant.get("param"));
            assertEquals("t_ec_job", participant.get("branchScenesCode"));
            assertEquals(List.of(String.valueOf(id)), participant.get("bizIds"));
            assertEquals("t_ec_job", session.get("businessType"));
            // Business info pairs the entity name with each id, joined by #.
            assertEquals(List.of("ex_ecbill#" + id), session.get("businessInfo"));
            assertEquals(true, session.get("async"));
        }
        // After the transaction, the scene holds the branch.
        assertTrue(branches(getClass().getName()).contains("t_ec_job"));
    }

    @Test
    void sceneAndBranchAreSavedOnce() {
        DBRoute route = new DBRoute("t_route");
        try (TXHandle tx = TX.required()) {
            RequestContext.create("t_tenant", "t_account", 1L);
            for (String branch : new String[] {"t_b1", "t_b1", "t_b2"}) {
                // t_b1 is registered twice and t_b2 once under the same scene.
                ECServiceHelper.execute("c", "a", branch, new Param("m"), route, "t_scene_once", branch, List.of(), List.of(), false);
            }
            // Another account has an empty scene cache: the stored scene must be found and kept.
            RequestContext.create("t_tenant", "t_account2", 1L);
            ECServiceHelper.execute("c", "a", "t_b1", new Param("m"), route, "t_scene_once", "t_b1", List.of(), List.of(), false);
        } finally {
            // Restores the default context so later tests run as tenant01.
            RequestContext.create("tenant01", "account01", 10001L);
        }
        // Each branch is saved once, even across accounts.
        assertEquals(List.of("t_b1", "t_b2"), branches("t_scene_once"));
    }

    @Test
    void registrationNeedsATransactionAndAWriteUnlessARouteIsGiven() throws Exception {
        Param param = new Param("m");
        DBRoute route = new DBRoute("t_route");
        MainEntityType type = new MainEntityType("t_type", null);
        RuntimeException outside = assertThrows(RuntimeException.class,
                () -> ECServiceHelper.execute("c", "a", "t_err", param, route, "t_scene_err", "t_err", List.of(), List.of(), false));
        // Outside a transaction the call throws and leaves no session behind.
        assertTrue(outside.getMessage().contains("事务内注册"));
        assertNull(ECGlobalSession.get());
        try (TXHandle tx = TX.required()) {
            // Inside a transaction but with no write, registering by entity type fails, and so
            // does the overload that takes a scene code.
            RuntimeException noWrite = assertThrows(RuntimeException.class,
                    () -> ECServiceHelper.execute("c", "a", "t_err", param, type, List.of(7L), false));
            assertTrue(noWrite.getMessage().contains("未写库"));
            assertThrows(RuntimeException.class, () -> ECServiceHelper.execute("c", "a", "t_err", param, "t_scene_err", type, List.of(7L), false));
            // With a route given no write is needed; the session records the route's name and the
            // type#id info.
            ECServiceHelper.execute("c", "a", "t_route_svc", param, route, type, List.of(7L), false);
            assertEquals("t_route", ECGlobalSession.get().get("dbRoute"));
            assertEquals(List.of("t_type#7"), ECGlobalSession.get().get("businessInfo"));
        }
    }
}
