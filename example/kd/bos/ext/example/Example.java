package kd.bos.ext.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.extplugin.DevPortalPluginProvider;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.dcsplat.RegisterService;
import kd.bos.ext.servicehelper.BizDispatchServiceHelper;
import kd.bos.ext.tx.ec.consumer.ECServiceHelper;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;
import kd.bos.logging.logback.kafka.KafkaMessage;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.dcs.dcsplat.service.DcsProjectService;

/**
 * Plays the platform's part for one job named by the first argument: declares what the platform
 * would hold (request, entity types, the other apps' services, pages), starts the job the way the
 * platform does and prints its result.
 */
public class Example {

    static {
        // The platform opens every request for a tenant, an account and a user.
        RequestContext.create("tenant01", "account01", 10001L);
    }

    public static void main(String[] args) throws Exception {
        String job = args.length == 0 ? "" : args[0];
        switch (job) {
            case "sidebar":
                sidebar();
                break;
            case "notification":
                notification();
                break;
            case "uniquecode":
                uniquecode();
                break;
            case "metrics":
                metrics();
                break;
            case "costcenter":
                costcenter();
                break;
            case "profitcenter":
                profitcenter();
                break;
            case "dcs":
                dcs();
                break;
            case "dispatch":
                dispatch();
                break;
            case "ec":
                ec();
                break;
            default:
                System.out.println("jobs: sidebar notification uniquecode metrics costcenter profitcenter dcs dispatch ec");
        }
    }

    // ---- jobs 1 to 5: home page side bar and upgrade notification ----

    static void sidebar() {
    }

    static void notification() {
    }

    // ---- end of jobs 1 to 5 ----

    // ---- jobs 6 to 8: business unique code and metrics ----

    static void uniquecode() {
    }

    static void metrics() {
    }

    // ---- end of jobs 6 to 8 ----

    // ---- jobs 9 and 10: cost center and profit center fill ----

    static void costcenter() {
    }

    static void profitcenter() {
    }

    // ---- end of jobs 9 and 10 ----

    // ---- jobs 11 to 13: developer portal, dispatch and eventual consistency ----

    /** Registers a new DcsProjectService linked to the project, starts RegisterService, gets the plug-in. */
    public static IDcsServiceExtPlugin dcsPlugin(String project) throws Exception {
        DispatchServiceHelper.register("dcs", "dcsplat", "DcsProjectService", new DcsProjectService(Map.of("name", project)));
        new RegisterService().start();
        return DevPortalPluginProvider.getPlugin(IDcsServiceExtPlugin.class);
    }

    static void dcs() throws Exception {
        IDcsServiceExtPlugin p = dcsPlugin("demo_project");
        String n = "ex_order", t = "bill", c = "demo", a = "demoapp";
        show("enableDcsMode", p.enableDcsMode());
        show("getLinkProjectInfo", p.getLinkProjectInfo());
        show("loginDcsByGit", p.loginDcsByGit("alice", "secret", true));
        show("getDcsUserInfo", p.getDcsUserInfo());
        show("checkMetaNumber", p.checkMetaNumber(n, "1001", t, c, a, true));
        show("checkOutMeta", p.checkOutMeta(n, t, c, a));
        show("hasCheckOutByApp", p.hasCheckOutByApp(c, a));
        show("checkOutUserInfo", p.checkOutUserInfo(n, t, c, a));
        show("checkInMeta", p.checkInMeta("<bill number='ex_order'/>", n, t, c, a, "first version", false));
        show("checkMetaExistGit", p.checkMetaExistGit(n, t, c, a));
        show("checkMetaVersion", p.checkMetaVersion(n, t, c, a));
        show("getMetaXml", p.getMetaXml(n, t, c, a));
        show("pullMetaDataFromGit", p.pullMetaDataFromGit(n, t, c, a));
        show("getProjectListByCloudAppNumber", p.getProjectListByCloudAppNumber(n, t, c));
        show("checkOutMeta", p.checkOutMeta(n, t, c, a));
        show("checkModifyNumber", p.checkModifyNumber(n, t, c, a));
        show("modifyNumber", p.modifyNumber(n, "ex_salesorder", t, c, a));
        show("getMetaXml (old number)", p.getMetaXml(n, t, c, a));
    }

    static void show(String call, CustomApiResult r) {
        System.out.println(call + " -> " + (r.getStatus() ? "ok " + r.getData() : "failed " + r.getErrorCode() + ": " + r.getMessage()));
    }

    public record DemoService(String kind) {
        public String hello(String name, Integer times) {
            return kind + " hello " + name + " x" + times;
        }

        public String bye(String name, Integer times) {
            return kind + " bye " + name;
        }
    }

    /** DemoService of app "app"+s as ISV, business and BOS service (clouds "isv"+s, "demo"+s, "bos"), listed for hello; API "api"+s. */
    public static void dispatchServices(String s) {
        for (String[] e : new String[][] {{"isv", "isv" + s}, {"biz", "demo" + s}, {"bos", "bos"}}) {
            DispatchServiceHelper.register(e[1], "app" + s, "DemoService", new DemoService(e[0]));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gbs_biz_mservice");
            row.set("method", "hello");
            row.set("service_name", "DemoService");
            row.set("appid", "app" + s);
            row.set("cloudid", e[1]);
            row.set("service_type", e[0]);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        DispatchServiceHelper.registerApi("api" + s, params -> "api hello " + params.get("name"));
    }

    static void dispatch() {
        System.setProperty("bizMetrics.enable", "true");
        dispatchServices(".ex");
        KafkaBlockingQueue.drain();
        for (String flag : new String[] {"false", "true"}) {
            System.setProperty("biz.servicehelper.throw.ex", flag);
            for (boolean check : new boolean[] {true, false}) {
                for (String m : new String[] {"hello", "bye"}) {
                    call("throw.ex=" + flag + " check=" + check + " biz " + m,
                            () -> BizDispatchServiceHelper.invokeBizService(check, "demo.ex", "app.ex", "DemoService", m, "Ann", 2));
                }
            }
        }
        System.clearProperty("biz.servicehelper.throw.ex");
        call("invokeService", () -> BizDispatchServiceHelper.invokeService(true, "isv.ex", "app.ex", "DemoService", "hello", "Bob", 3));
        call("invokeBOSService", () -> BizDispatchServiceHelper.invokeBOSService(true, "app.ex", "DemoService", "hello", "Cy", 4));
        call("invokeExternalService", () -> BizDispatchServiceHelper.invokeExternalService("callerapp", "api.ex", Map.of("name", "Dee")));
        for (KafkaMessage m : KafkaBlockingQueue.drain()) {
            System.out.println("metric " + m.getTopic() + " " + JSON.parseObject(m.getMessage()).get("labels"));
        }
        System.clearProperty("bizMetrics.enable");
    }

    static void call(String what, Callable<Object> call) {
        try {
            System.out.println(what + " -> " + call.call());
        } catch (Exception e) {
            String code = e instanceof KDBizException k ? " " + k.getErrorCode().getCode() : "";
            System.out.println(what + " -> " + e.getClass().getSimpleName() + code + ": " + e.getMessage());
        }
    }

    /** Saves a bill of type ex_ecbill (route "scm"): a write in the current transaction. */
    public static DynamicObject saveEcBill(String billNo) {
        EntityMetadataCache.register(new BillEntityType("ex_ecbill", "scm", "billno", new DynamicProperty("billno")));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ex_ecbill");
        bill.set("billno", billNo);
        return SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }

    static void ec() throws Exception {
        String scene = Example.class.getName();
        DBRoute route = new DBRoute("scm");
        Param none = new Param("cancel");
        call("outside a transaction", () -> {
            ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, route, scene, "ex_stockservice", List.of(), List.of(), false);
            return "registered";
        });
        try (TXHandle tx = TX.required()) {
            call("before any write", () -> {
                ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, new MainEntityType("ex_ecbill", "scm"), List.of(1L), false);
                return "registered";
            });
            DynamicObject bill = saveEcBill("EC-0001");
            IDataEntityType type = bill.getDataEntityType();
            List<Long> ids = List.of(bill.getLong("id"));
            List<String> info = List.of("ex_ecbill#" + ids.get(0)), bizIds = List.of(ids.get(0).toString());
            for (String branch : new String[] {"ex_stockservice", "ex_creditservice"}) {
                Param p = new Param("confirm", "EC-0001", branch);
                ECServiceHelper.execute("demo", "demoapp", branch, p, type, ids, false);
                ECServiceHelper.execute("demo", "demoapp", branch, p, route, type, ids, true);
                ECServiceHelper.execute("demo", "demoapp", branch, p, scene, type, ids, false);
                ECServiceHelper.execute("demo", "demoapp", branch, p, route, scene, branch, info, bizIds, true);
            }
            printScene(scene);
            Map<String, Object> session = ECGlobalSession.get();
            for (Map<String, Object> pt : (List<Map<String, Object>>)session.get("participants")) {
                Param p = (Param)pt.get("param");
                System.out.println("participant " + pt.get("branchScenesCode") + " " + p.getMethodName() + p.getArgs() + " bizIds " + pt.get("bizIds"));
            }
            System.out.println("session " + session.entrySet().stream().filter(e -> !e.getKey().equals("participants")).toList());
            ECServiceHelper.setThreadLocalSceneName("Example order confirmation");
            ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, route, "ex_named_scene", "ex_stockservice", info, bizIds, false);
            printScene("ex_named_scene");
            ECGlobalSession.end();
        }
    }

    static void printScene(String code) {
        QFilter[] filter = new QFilter("code", "=", code).toArray();
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", "code", filter);
        System.out.println("bos_kdtx_scenes: " + QueryServiceHelper.query("bos_kdtx_scenes", "code", filter).size() + " row " + code + " \""
                + scene.getString("tx_desc") + "\", branches " + scene.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("b_code")).toList());
    }

    // ---- end of jobs 11 to 13 ----
}
