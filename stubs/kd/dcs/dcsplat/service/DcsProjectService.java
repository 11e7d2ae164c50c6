// Stand-in for the dcs/dcsplat service DcsProjectService of another platform app: DCS mode, git login, linked project and metadata kept in memory.
package kd.dcs.dcsplat.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;

/** Each method answers with CustomApiResult JSON text. Version 0: never checked in to git. */
public class DcsProjectService {

    private final Map<String, Object> project;

    private final Map<String, Map<String, Object>> metas = new LinkedHashMap<>();

    private boolean dcsMode;

    private String account;

    private boolean savePassword;

    /** The host gives the linked project. */
    public DcsProjectService(Map<String, Object> project) {
        this.project = project;
    }

    public String enableDcsMode() {
        dcsMode = true;
        return ok(map("dcsMode", true, "project", project.get("name")));
    }

    public String getDcsUserInfo() {
        return account == null ? fail("401", "not logged in to git") : ok(map("account", account, "savePassword", savePassword));
    }

    public String loginDcsByGit(String account, String password, Boolean isSave) {
        if (StringUtils.isAnyBlank(account, password)) {
            return fail("400", "git account and password are required");
        }
        this.account = account;
        savePassword = Boolean.TRUE.equals(isSave);
        return getDcsUserInfo();
    }

    public String getLinkProjectInfo() {
        return dcsMode ? ok(project) : fail("403", "DCS mode is not enabled");
    }

    public String checkOutMeta(String number, String type, String cloud, String app) {
        if (refused() != null) {
            return refused();
        }
        Map<String, Object> meta = metas.computeIfAbsent(key(number, type, cloud, app),
                k -> map("cloud", cloud, "app", app, "version", 0));
        Object holder = meta.putIfAbsent("checkedOutBy", account);
        return holder == null || holder.equals(account) ? ok(map("number", number, "version", meta.get("version"), "checkedOutBy", account))
                : fail("409", number + " is checked out by " + holder);
    }

    /** Unless forced, the current account must hold the metadata. */
    public String checkInMeta(String metaXml, String number, String type, String cloud, String app, String description, boolean force) {
        if (refused() != null) {
            return refused();
        }
        Map<String, Object> meta = force ? metas.get(key(number, type, cloud, app)) : mine(number, type, cloud, app);
        if (meta == null) {
            return fail("409", number + " is not checked out by " + account);
        }
        meta.put("xml", metaXml);
        meta.put("version", (Integer)meta.get("version") + 1);
        meta.remove("checkedOutBy");
        return ok(map("number", number, "version", meta.get("version")));
    }

    public String checkOutUserInfo(String number, String type, String cloud, String app) {
        Map<String, Object> meta = metas.get(key(number, type, cloud, app));
        return meta == null ? fail("404", "no metadata " + number) : ok(map("user", meta.get("checkedOutBy")));
    }

    public String checkMetaVersion(String number, String type, String cloud, String app) {
        return fromGit(number, type, cloud, app, meta -> meta.get("version"));
    }

    public String checkMetaExistGit(String number, String type, String cloud, String app) {
        return ok(inGit(metas.get(key(number, type, cloud, app))));
    }

    public String getMetaXml(String number, String type, String cloud, String app) {
        return fromGit(number, type, cloud, app, meta -> meta.get("xml"));
    }

    public String pullMetaDataFromGit(String number, String type, String cloud, String app) {
        return fromGit(number, type, cloud, app, meta -> map("xml", meta.get("xml"), "version", meta.get("version")));
    }

    public String getProjectListByCloudAppNumber(String number, String type, String cloud) {
        return ok(metas.entrySet().stream()
                .filter(e -> inGit(e.getValue()) && e.getKey().equals(key(number, type, cloud, (String)e.getValue().get("app"))))
                .map(e -> map("project", project.get("name"), "appNumber", e.getValue().get("app"))).toList());
    }

    public String hasCheckOutByApp(String cloud, String app) {
        return ok(metas.values().stream().anyMatch(meta -> cloud.equals(meta.get("cloud"))
                && app.equals(meta.get("app")) && meta.containsKey("checkedOutBy")));
    }

    public String checkMetaNumber(String number, String bizId, String type, String cloud, String app, boolean isNew) {
        if (metas.containsKey(key(number, type, cloud, app)) == isNew) {
            return fail(isNew ? "409" : "404", number + (isNew ? " already exists" : " does not exist"));
        }
        return ok(map("number", number, "bizId", bizId, "isNew", isNew));
    }

    public String checkModifyNumber(String number, String type, String cloud, String app) {
        return refused() != null ? refused() : mine(number, type, cloud, app) != null ? ok(true)
                : fail("409", number + " must be checked out by " + account + " to be renamed");
    }

    public String modifyNumber(String oldNumber, String newNumber, String type, String cloud, String app) {
        if (refused() != null || mine(oldNumber, type, cloud, app) == null) {
            return checkModifyNumber(oldNumber, type, cloud, app);
        }
        if (metas.containsKey(key(newNumber, type, cloud, app))) {
            return fail("409", newNumber + " already exists");
        }
        metas.put(key(newNumber, type, cloud, app), metas.remove(key(oldNumber, type, cloud, app)));
        return ok(map("oldNumber", oldNumber, "newNumber", newNumber));
    }

    private String refused() {
        return !dcsMode ? fail("403", "DCS mode is not enabled") : account == null ? fail("401", "not logged in to git") : null;
    }

    private Map<String, Object> mine(String number, String type, String cloud, String app) {
        Map<String, Object> meta = metas.get(key(number, type, cloud, app));
        return meta != null && account.equals(meta.get("checkedOutBy")) ? meta : null;
    }

    private static boolean inGit(Map<String, Object> meta) {
        return meta != null && (Integer)meta.get("version") > 0;
    }

    private String fromGit(String number, String type, String cloud, String app, Function<Map<String, Object>, Object> answer) {
        Map<String, Object> meta = metas.get(key(number, type, cloud, app));
        return inGit(meta) ? ok(answer.apply(meta)) : fail("404", number + " is not in git");
    }

    private static String key(String... numberTypeCloudApp) {
        return String.join("/", numberTypeCloudApp);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String)keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static String ok(Object data) {
        return JSON.toJSONString(map("status", true, "data", data));
    }

    private static String fail(String errorCode, String message) {
        return JSON.toJSONString(map("status", false, "errorCode", errorCode, "message", message));
    }
}
