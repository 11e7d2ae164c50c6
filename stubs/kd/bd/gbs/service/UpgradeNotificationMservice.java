// Stand-in for the bd/gbs service UpgradeNotificationMservice of another platform app: upgrade notifications and each user's status of them.
package kd.bd.gbs.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;

public class UpgradeNotificationMservice {

    /** Notification id -> user id -> status field -> set. */
    private final Map<Long, Map<Long, Map<String, Boolean>>> statuses = new TreeMap<>();

    public UpgradeNotificationMservice(Long... notificationIds) {
        for (Long id : notificationIds) {
            statuses.put(id, new TreeMap<>());
        }
    }

    public void initUpgradeNotification() {
        long userId = RequestContext.get().getCurrUserId();
        statuses.values().forEach(users -> users.putIfAbsent(userId, new LinkedHashMap<>()));
    }

    /** Fails when the notification is unknown or has no status entry for the user. */
    public void updateNotificUserStatus(Long id, Long userId, String field) {
        Map<Long, Map<String, Boolean>> users = statuses.get(id);
        if (users == null || !users.containsKey(userId)) {
            throw new IllegalArgumentException("No status of notification " + id + " for user " + userId);
        }
        users.get(userId).put(field, true);
    }

    public Map<String, Boolean> getStatus(Long id, Long userId) {
        Map<Long, Map<String, Boolean>> users = statuses.get(id);
        return users == null ? null : users.get(userId);
    }
}
