/*
 * Form plugin for an upgrade-notification home page. After data binding it registers a client
 * callback, and when that callback arrives it asks the bd/gbs UpgradeNotificationMservice to
 * initialise notifications. Custom events that carry the same key record one user's action on one
 * notification through the same service. Errors from either service call are logged and not shown
 * to the user.
 */
package kd.sys.xhportal.formplugin.portal.upgradeNotification;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description 升级通知中心
 */
public class UpgradeNotificationHomeFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(UpgradeNotificationHomeFormPlugin.class);

    public static final String XH_BASE_NOTIFI_CENTER = "xh_base_notifi_center";

    /**
     * 操作名和操作的字段
     */
    private static final Map<String, String> OPERATION_MAP = new HashMap<String, String>() {{
        // Maps the client's event name to the status field to set; an event name that is not
        // mapped gives a null field, which is still sent to the service.
        put("close", "closed");
        put("confirm", "confirmed");
        put("viewDetail", "detailsviewed");
    }};


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Registers the callback under the name that clientCallBack checks; its arrival is what
        // triggers notification initialisation.
        this.getView().addClientCallBack(XH_BASE_NOTIFI_CENTER, 0);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        super.clientCallBack(e);
        if (XH_BASE_NOTIFI_CENTER.equals(name)) {
            try {
                DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "initUpgradeNotification");
            } catch (Exception ex) {
                log.error("setIconProperty error", ex);
            }
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            String key = e.getKey();
            String name = e.getEventName();
            if (XH_BASE_NOTIFI_CENTER.equals(key)) {
                String opField = OPERATION_MAP.get(name);
                JSONObject map = SerializationUtils.fromJsonString(e.getEventArgs(), JSONObject.class);
                if (map != null && map.containsKey("id")) {
                    // The event args must be JSON with an id; for example, {"id":"123"} on event
                    // confirm calls updateNotificUserStatus(123L, current user id, "confirmed"). A
                    // non-numeric id throws and is only logged.
                    DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "updateNotificUserStatus", new Object[]{Long.valueOf(map.getString("id")), RequestContext.get().getCurrUserId(), opField});

                }
            }

        } catch (Exception ex) {
            log.error("customEvent error", ex);
        }
    }
}
