/*
 * Tests that the upgrade-notification home plugin gives the current user a status entry for each
 * notification when its page opens, and that close, confirm and view-detail events set status
 * flags. They also check that a failing service or bad event arguments never reach the caller.
 * Each test sets up a service, opens the page with the shared plugin, optionally fires events,
 * then reads what the service stored for the user.
 */
package kd.sys.xhportal.formplugin.portal.upgradeNotification;

import static kd.bos.ext.example.Example.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.service.UpgradeNotificationMservice;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

class UpgradeNotificationHomeFormPluginTest {

    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test gets a fresh
     * plugin.
     */
    private final UpgradeNotificationHomeFormPlugin plugin = new UpgradeNotificationHomeFormPlugin();

    /** The current user, once the example (the host) has opened the request. */
    private long user() {
        return RequestContext.get().getCurrUserId();
    }

    public static class FailingService extends UpgradeNotificationMservice {

        boolean called;

        @Override
        public void initUpgradeNotification() {
            // Set before throwing, so the test can tell the call was made rather than skipped.
            called = true;
            throw new IllegalStateException("init failed");
        }
    }

    @Test
    void openingInitialisesNotifications() {
        UpgradeNotificationMservice service = notificationService(601L, 602L);
        notificationPage(plugin);
        // getStatus gives null for a user with no entry, so an empty map proves that opening
        // created this user's entry.
        assertEquals(Map.of(), service.getStatus(601L, user()));
        assertEquals(Map.of(), service.getStatus(602L, user()));
    }

    @Test
    void eventsStoreUserStatus() {
        UpgradeNotificationMservice service = notificationService(611L);
        notificationPage(plugin);
        notificationEvent(plugin, "close", "{\"id\":\"611\"}");
        notificationEvent(plugin, "confirm", "{\"id\":\"611\"}");
        // The id arrives here as a JSON number but as a string above; both forms must be accepted.
        notificationEvent(plugin, "viewDetail", "{\"id\":611}");
        assertEquals(Map.of("closed", true, "confirmed", true, "detailsviewed", true), service.getStatus(611L, user()));
    }

    @Test
    void failingInitStillOpens() {
        FailingService service = new FailingService();
        DispatchServiceHelper.register("bd", "gbs", "UpgradeNotificationMservice", service);
        assertDoesNotThrow(() -> notificationPage(plugin));
        assertTrue(service.called);
    }

    @Test
    void badEventArgumentsOnlyLogged() {
        UpgradeNotificationMservice service = notificationService(621L);
        notificationPage(plugin);
        // Four cases are covered: a non-numeric id, text that is not JSON, no id key, and an id of
        // a notification the service does not hold.
        for (String args : new String[] {"{\"id\":\"abc\"}", "not json", "{\"no\":621}", "{\"id\":\"629\"}"}) {
            assertDoesNotThrow(() -> notificationEvent(plugin, "close", args));
        }
        assertEquals(Map.of(), service.getStatus(621L, user()));
    }
}
