// Stand-in for the platform class kd.bos.kdtx.sdk.session.ec.ECGlobalSession: the distributed transaction of this thread and its participants.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;

public class ECGlobalSession {

    private static final ThreadLocal<Map<String, Object>> SESSION = new ThreadLocal<>();

    public static boolean isExistDtx() {
        return SESSION.get() != null;
    }

    public static void begin(String scenesCode, DBRoute dbRoute) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("scenesCode", scenesCode);
        session.put("dbRoute", dbRoute == null ? null : dbRoute.getRouteKey());
        session.put("participants", new ArrayList<Map<String, Object>>());
        SESSION.set(session);
    }

    @SuppressWarnings("unchecked")
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) {
        Map<String, Object> participant = new LinkedHashMap<>();
        participant.put("cloudId", cloudId);
        participant.put("appId", appId);
        participant.put("serviceName", serviceName);
        participant.put("param", param);
        participant.put("branchScenesCode", branchScenesCode);
        participant.put("bizIds", bizIds);
        ((List<Map<String, Object>>)SESSION.get().get("participants")).add(participant);
    }

    public static void setBusinessType(String businessType) {
        SESSION.get().put("businessType", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.get().put("businessInfo", businessInfo);
    }

    public static void setAsync(boolean async) {
        SESSION.get().put("async", async);
    }

    /**
     * The session's state for the host to read, or null when none has begun.
     */
    public static Map<String, Object> get() {
        return SESSION.get();
    }

    /**
     * Ends the session, as the platform does when the transaction is over.
     */
    public static void end() {
        SESSION.remove();
    }
}
