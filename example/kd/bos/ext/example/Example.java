/*
 * Runs one demonstration job, chosen by the first command-line argument, by standing in for the
 * platform around a plug-in, an operation action or a service helper and printing what comes back.
 * The static initializer creates the request context before any job runs. Each job first registers
 * what its code looks up, either services through DispatchServiceHelper or entity types through
 * EntityMetadataCache. It then builds views or bills, calls the code in the order the platform
 * would, and prints client actions, messages, stored rows, Kafka messages or API results. Shared
 * helpers such as page, takeActions, operate, runFill, fillSet, call and show are reused across
 * the jobs.
 */
package kd.bos.ext.example;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import kd.bd.bd.service.CostCenterService;
import kd.bd.bd.service.ProfitCenterService;
import kd.bd.gbs.plugin.backgroundtask.form.HomePageSideBarPlugin;
import kd.bd.gbs.service.BgTaskExceptionService;
import kd.bd.gbs.service.UpgradeNotificationMservice;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.extplugin.DevPortalPluginProvider;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.entity.property.BizUniqueCodeProp;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.bd.operation.bizrule.CostCenterFillOpAction;
import kd.bos.ext.bd.operation.bizrule.ProfitCenterFillOpAction;
import kd.bos.ext.dcsplat.RegisterService;
import kd.bos.ext.servicehelper.BizDispatchServiceHelper;
import kd.bos.ext.tx.ec.consumer.ECServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;
import kd.bos.logging.logback.kafka.KafkaMessage;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.product.opfacade.ConstellationOpFacadeProxy;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Submit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.dcs.dcsplat.service.DcsProjectService;
import kd.svc.control.HomePageSideBar;
import kd.sys.xhportal.formplugin.portal.upgradeNotification.UpgradeNotificationHomeFormPlugin;
import org.apache.commons.lang3.tuple.Pair;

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

    /**
     * Dispatches on the job name to one static job method. A missing or unknown name prints the
     * list of accepted names and does nothing else.
     */
    public static void main(String[] args) throws Exception {
        // Without arguments the job becomes the empty string, so the switch reaches default
        // instead of reading past the end of args.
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

    public static final String BILL_HOT = "demo_order";

    /**
     * With a 7-day look-back in bgTaskService, this bill's only exception, 30 days old, falls
     * outside the window, while BILL_HOT's one-day-old exception falls inside it.
     */
    public static final String BILL_OLD = "demo_invoice";

    /**
     * Not passed to the BgTaskExceptionService constructor, which is what leaves its config off.
     */
    public static final String BILL_OFF = "demo_apphome";

    /**
     * Registers a fresh BgTaskExceptionService looking back 7 days: config on for BILL_HOT (an
     * exception a day ago) and BILL_OLD (one 30 days ago), off for BILL_OFF.
     */
    public static BgTaskExceptionService bgTaskService() {
        // The exception times are relative to LocalDateTime.now(), so the one-day and 30-day ages
        // hold on every run, whatever the clock says.
        BgTaskExceptionService service = new BgTaskExceptionService(7, BILL_HOT, BILL_OLD);
        service.addException(BILL_HOT, Timestamp.valueOf(LocalDateTime.now().minusDays(1)));
        service.addException(BILL_OLD, Timestamp.valueOf(LocalDateTime.now().minusDays(30)));
        // Registered under cloud "bd", app "gbs" and name "BgTaskExceptionService", the keys the
        // side-bar code's caller is expected to use; sidebar calls this before building the page.
        DispatchServiceHelper.register("bd", "gbs", "BgTaskExceptionService", service);
        return service;
    }

    /**
     * Collects the three identifiers of a page. The pageId is the key that selectTab, Tab.select
     * and getViewNoPlugin later use to find a view, and appId may be null, as it is for the home
     * page.
     */
    static FormShowParameter page(String formId, String pageId, String appId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setAppId(appId);
        return parameter;
    }

    /**
     * The home page: "tabap" holds "listpage" (list of BILL_HOT) and "apppage" (app page of form
     * BILL_OFF) whose "_submaintab_" has "billpage" (BILL_OLD bill INV-0001, id 900001) selected; the
     * plug-in attached and listening.
     */
    public static FormView homePage(HomePageSideBarPlugin plugin) {
        // The bill view's page id "billpage" is the one the inner tab selects, and its app id
        // "demo_fi" matches the app page that holds it.
        FormView bill = new FormView(page(BILL_OLD, "billpage", "demo_fi"));
        // The entity type names "billno" as its bill-number field, and the row carries both the id
        // 900001 and that number.
        DynamicObject row = new DynamicObject(new BillEntityType(BILL_OLD, "fi", "billno"));
        row.set("id", 900001L);
        row.set("billno", "INV-0001");
        bill.setDataEntity(row);
        // The inner tab starts on "billpage", so the app page initially shows the bill rather than
        // its own main tab.
        Tab sub = new Tab("_submaintab_");
        sub.select("billpage");
        // The control keys "homepagesidebarap" and "tabap" are the keys that clickIcon and
        // selectTab look up. The list view shows BILL_HOT, and the app page nests the bill view
        // beneath it.
        FormView home = new FormView(page("demo_home", "homepage", null))
            .addControl(new HomePageSideBar("homepagesidebarap")).addControl(new Tab("tabap"))
            .addView(new ListView(page("bos_list", "listpage", "demo_sd"), BILL_HOT))
            .addView(new FormView(page(BILL_OFF, "apppage", "demo_fi")).addControl(sub).addView(bill));
        home.setDataEntity(new DynamicObject(new BillEntityType("demo_home", "sys", "billno")));
        // The plug-in is attached before registerListener runs, so the EventObject it receives has
        // the fully built home view as its source.
        home.addPlugin(plugin);
        plugin.registerListener(new EventObject(home));
        return home;
    }

    /** The user selects a page of "tabap" and the client answers the queued callbacks. */
    public static void selectTab(FormView home, String pageId) {
        // The callbacks are fired after the selection, so whatever the selection queued is
        // answered before printIcons reads the client actions.
        home.<Tab>getControl("tabap").select(pageId);
        home.fireClientCallBacks();
    }

    public static void clickIcon(FormView home, String controlKey) {
        // The clicked icon is identified only by the "controlKey" entry of the event map, for
        // example "backgroundTask" or "backgroundTaskGrey".
        home.<HomePageSideBar>getControl("homepagesidebarap").click(Map.of("controlKey", controlKey));
    }

    public static void openSlip(HomePageSideBarPlugin plugin, String billType, String billId) {
        // The bill type and id travel as option variables of the operation, and the operation key
        // "openslipbybgtask" is passed separately to afterDoOperation.
        FormOperate operate = new FormOperate();
        operate.getOption().setVariableValue("billType", billType);
        operate.getOption().setVariableValue("billId", billId);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, "openslipbybgtask"));
    }

    /** The parameters of the client actions named name; all actions are then cleared. */
    public static List<Object> takeActions(FormView view, String name) {
        // Keeps the second element of each action whose first element equals name, in action
        // order.
        List<Object> params = view.getClientActions().stream().filter(a -> name.equals(a[0])).map(a -> a[1]).toList();
        // Clears every client action, not only the matching ones, so the next read sees only
        // actions queued after this call.
        view.getClientActions().clear();
        return params;
    }

    @SuppressWarnings("unchecked")
    static void printIcons(FormView home, String label) {
        StringBuilder sb = new StringBuilder(label + ":");
        // The slide count has to be taken before takeActions, because takeActions empties the
        // whole action list.
        long slides = home.getClientActions().stream().filter(a -> "setSlideBillFormId".equals(a[0])).count();
        for (Object args : takeActions(home, "homepagesidebarap.setTabIcons")) {
            // Each setTabIcons action carries an Object[] whose first element is the list of icon
            // maps. Every icon is printed by its "id" and "vi" entries.
            for (Map<String, Object> icon : (List<Map<String, Object>>)((Object[])args)[0]) {
                sb.append(' ').append(icon.get("id")).append(" vi=").append(icon.get("vi"));
            }
        }
        System.out.println(sb.append(", setSlideBillFormId x").append(slides));
    }

    @SuppressWarnings("unchecked")
    static void sidebar() {
        // The exception service is registered before the page exists, so every event the plug-in
        // receives can reach it.
        bgTaskService();
        HomePageSideBarPlugin plugin = new HomePageSideBarPlugin();
        FormView home = homePage(plugin);
        // The inner tab is fetched once, without plug-in involvement, so that the job can switch
        // it between the outer tab selections.
        Tab sub = home.getViewNoPlugin("apppage").getControl("_submaintab_");
        // Three cases follow: the list page of BILL_HOT, the app page on its own main tab
        // (BILL_OFF), and the app page showing the bill (BILL_OLD).
        selectTab(home, "listpage");
        printIcons(home, "list page (" + BILL_HOT + ")");
        // The inner tab is switched first and the outer tab reselected afterwards, so the plug-in
        // sees the new inner selection when "apppage" is chosen.
        sub.select("appmiantab");
        selectTab(home, "apppage");
        printIcons(home, "app page on appmiantab (" + BILL_OFF + ")");
        sub.select("billpage");
        selectTab(home, "apppage");
        printIcons(home, "bill page (" + BILL_OLD + ")");
        for (String tab : List.of("listpage", "apppage")) {
            selectTab(home, tab);
            // Drops the actions queued by the selection, so that only the click results are read
            // below.
            home.getClientActions().clear();
            // Both icon keys are clicked on both outer pages, giving four showSlideBill readings
            // in all.
            for (String key : List.of("backgroundTask", "backgroundTaskGrey")) {
                clickIcon(home, key);
                for (Object p : takeActions(home, "showSlideBill")) {
                    Map<String, Object> slide = (Map<String, Object>)p;
                    System.out.println(tab + " click " + key + ": showSlideBill " + slide.get("formId") + " " + slide.get("params"));
                }
            }
        }
        // The same bill is opened twice and then a different bill once. The list of shown forms
        // below reveals how many forms the three calls produced.
        openSlip(plugin, BILL_OLD, "900001");
        openSlip(plugin, BILL_OLD, "900001");
        openSlip(plugin, BILL_HOT, "900002");
        for (FormShowParameter p : home.getShownForms()) {
            // Relies on every shown form being a BillShowParameter; any other parameter type would
            // make this cast throw.
            System.out.println("shown " + p.getFormId() + " pk=" + ((BillShowParameter)p).getPkId() + " app=" + p.getAppId()
                + " page=" + p.getPageId() + " " + p.getOpenStyle().getShowType());
        }
    }

    /** Registers a fresh UpgradeNotificationMservice holding these notifications. */
    public static UpgradeNotificationMservice notificationService(Long... ids) {
        // Holds exactly the given notification ids and is registered under "bd"/"gbs" before the
        // form opens.
        UpgradeNotificationMservice service = new UpgradeNotificationMservice(ids);
        DispatchServiceHelper.register("bd", "gbs", "UpgradeNotificationMservice", service);
        return service;
    }

    /** Opens the notification form: plug-in attached and listening, data bound, callbacks answered. */
    public static FormView notificationPage(UpgradeNotificationHomeFormPlugin plugin) {
        // The form id comes from the plug-in's own constant, so the view and the custom events
        // below name the same form.
        FormView view = new FormView(page(UpgradeNotificationHomeFormPlugin.XH_BASE_NOTIFI_CENTER, "notifipage", "xhportal"));
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        // Binding comes after registerListener, and the callbacks are fired last, which mirrors
        // the order in which the platform opens a form.
        plugin.afterBindData(new EventObject(view));
        view.fireClientCallBacks();
        return view;
    }

    public static void notificationEvent(UpgradeNotificationHomeFormPlugin plugin, String eventName, String eventArgs) {
        // The event arguments are a JSON string such as {"id":"501"}, passed unparsed to
        // customEvent.
        plugin.customEvent(new CustomEventArgs(plugin.getView(), UpgradeNotificationHomeFormPlugin.XH_BASE_NOTIFI_CENTER, eventName, eventArgs));
    }

    static void notification() {
        UpgradeNotificationMservice service = notificationService(501L, 502L, 503L);
        UpgradeNotificationHomeFormPlugin plugin = new UpgradeNotificationHomeFormPlugin();
        notificationPage(plugin);
        // Closes 501, confirms 502 and then views its detail, and finally sends a non-numeric id
        // "abc". The status printout below shows what each call left behind.
        notificationEvent(plugin, "close", "{\"id\":\"501\"}");
        notificationEvent(plugin, "confirm", "{\"id\":\"502\"}");
        notificationEvent(plugin, "viewDetail", "{\"id\":\"502\"}");
        notificationEvent(plugin, "close", "{\"id\":\"abc\"}");
        // Statuses are read for the current user, 10001 from the static initializer, for all three
        // ids, including 503, which received no event.
        long user = RequestContext.get().getCurrUserId();
        for (long id : new long[] {501, 502, 503}) {
            System.out.println("notification " + id + ", user " + user + ": " + service.getStatus(id, user));
        }
    }

    // ---- end of jobs 1 to 5 ----

    // ---- jobs 6 to 8: business unique code and metrics ----

    /**
     * A bill type whose "uniquecode" field is its business unique code.
     */
    public static final BillEntityType UNIQUE_BILL = EntityMetadataCache.register(
        new BillEntityType("gbs_uniquebill", "gbs", "billno", new DynamicProperty("billno"), new BizUniqueCodeProp("uniquecode")));

    /**
     * A new, unsaved bill of UNIQUE_BILL. An empty code stands for a bill without a unique code,
     * as with B-3.
     */
    public static DynamicObject uniqueBill(String billNo, String code) {
        DynamicObject bill = new DynamicObject(UNIQUE_BILL);
        bill.set("billno", billNo);
        bill.set("uniquecode", code);
        return bill;
    }

    /**
     * Runs an operation on bills as the platform does: the facade proxy adds its validators, which
     * the save and submit operations run; bills with a fatal error leave the operation; the proxy
     * then sees the rest before they are saved, in one transaction. Returns the validators' messages by bill.
     */
    public static Map<DynamicObject, List<String>> operate(Object owner, String operateKey, DynamicObject... bills) {
        ConstellationOpFacadeProxy proxy = new ConstellationOpFacadeProxy();
        List<AbstractValidator> validators = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        params.put("validators", validators);
        // The proxy hands back its validators by adding them to the list passed under
        // "validators"; the list starts empty.
        proxy.addDefaultValidator(params);
        Map<DynamicObject, List<String>> errors = new LinkedHashMap<>();
        for (AbstractValidator validator : validators) {
            // Each validator gets its own fresh ExtendedDataEntity wrappers around every bill,
            // including bills that an earlier validator already rejected.
            validator.setDataEntities(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.setOperateKey(operateKey);
            validator.validate();
            // Errors are keyed back to the DynamicObject. If two validators reject the same bill,
            // put keeps only the last validator's messages.
            validator.getFatalErrors().forEach((entity, messages) -> errors.put(entity.getDataEntity(), messages));
        }
        // Only bills without a fatal error go on to the proxy and the save; the returned map
        // reports the rejected ones.
        DynamicObject[] valid = Arrays.stream(bills).filter(bill -> !errors.containsKey(bill)).toArray(DynamicObject[]::new);
        // A new map carries the operation object under "owner" and the remaining bills under
        // "objs" into beforeExecuteOperate.
        params = new HashMap<>();
        params.put("owner", owner);
        params.put("objs", valid);
        // The proxy's work and the save share one transaction. A RuntimeException marks it for
        // rollback before being rethrown, so a KDBizException undoes both and then reaches
        // uniqueStep.
        try (TXHandle tx = TX.required()) {
            try {
                proxy.beforeExecuteOperate(params);
                // A delete operation saves nothing, so only the proxy acts on deleted bills.
                if (!(owner instanceof Delete)) {
                    SaveServiceHelper.save(valid);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return errors;
    }

    /**
     * The reserved codes, as "value@mappingId", in value order.
     */
    public static List<String> storedUniqueCodes() {
        // Reads the whole reserved-code table on route "gbs", ordered by code value. Each row
        // becomes, for example, "UC-A@" followed by its integer mapping id.
        return DB.query(new DBRoute("gbs"), "SELECT FUNIQUECODEVALUE, FMAPPINGID FROM T_GBS_BIZUNIQUECODE ORDER BY FUNIQUECODEVALUE",
            new Object[0], rs -> {
                List<String> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(rs.getString(1) + "@" + rs.getInt(2));
                }
                return rows;
            });
    }

    static void uniquecode() {
        DynamicObject b1 = uniqueBill("B-1", "UC-A");
        DynamicObject b2 = uniqueBill("B-2", "UC-B");
        DynamicObject b7 = uniqueBill("B-7", "UC-B");
        // b1 and b2 are kept in variables so that later steps can change or delete the same
        // objects; B-3 carries an empty code.
        uniqueStep("submit B-1 UC-A, B-2 UC-B, B-3 without code", () -> operate(new Submit(), "submit", b1, b2, uniqueBill("B-3", "")));
        // Both bills carry the same new code within a single call, which tests duplicates inside
        // one batch.
        uniqueStep("submit B-4 and B-5 both UC-C", () -> operate(new Submit(), "submit", uniqueBill("B-4", "UC-C"), uniqueBill("B-5", "UC-C")));
        // A new bill takes UC-A, which B-1 reserved in the first step.
        uniqueStep("save new B-6 with stored UC-A", () -> operate(new Draft(), "save", uniqueBill("B-6", "UC-A")));
        // B-1 was saved in the first step, so this save changes an existing bill's code from UC-A
        // to UC-D.
        b1.set("uniquecode", "UC-D");
        uniqueStep("save stored B-1 changed to UC-D", () -> operate(new Draft(), "save", b1));
        // After B-2 is deleted, the next step saves the new B-7 with B-2's former code UC-B.
        uniqueStep("delete B-2", () -> operate(new Delete(), "delete", b2));
        uniqueStep("save new B-7 with UC-B again", () -> operate(new Draft(), "save", b7));
        // B-1 now asks for UC-B, which B-7 holds after the previous step.
        b1.set("uniquecode", "UC-B");
        uniqueStep("save stored B-1 changed to UC-B, held by B-7", () -> operate(new Draft(), "save", b1));
    }

    /**
     * Prints the per-bill messages or the KDBizException message, and then the table in both
     * cases, so the effect of a rollback can be seen.
     */
    private static void uniqueStep(String title, Supplier<Map<DynamicObject, List<String>>> step) {
        System.out.println("== " + title);
        try {
            step.get().forEach((bill, messages) -> System.out.println("  " + bill.getString("billno") + ": " + messages));
        } catch (KDBizException e) {
            System.out.println("  KDBizException: " + e.getMessage());
        }
        System.out.println("  T_GBS_BIZUNIQUECODE: " + storedUniqueCodes());
    }

    static void metrics() {
        // The enable property is set only under tenant01's prefix; tenant02 gets none, so the
        // drained messages show how the two tenants differ.
        System.setProperty("tenant01_bizMetrics.enable", "true");
        Map<String, String> labels = new HashMap<>();
        labels.put("org", "1001");
        for (String tenant : new String[] {"tenant01", "tenant02"}) {
            // A new context per tenant makes each record and bizMetrics call run as that tenant,
            // with the same labels {org=1001}.
            RequestContext.create(tenant, "account01", 10001L);
            BizMetricsServiceHelper.record("gbs", "gbs_bill", "ORDER-" + tenant, new Date(), labels, 3.5);
            BizMetricsServiceHelper.bizMetrics("STOCK-" + tenant, new Date(), labels, 12.0);
        }
        // Restores the tenant01 context that the static initializer set up.
        RequestContext.create("tenant01", "account01", 10001L);
        // Drains and prints every queued message, including those from both tenants and both kinds
        // of call.
        for (KafkaMessage message : KafkaBlockingQueue.drain()) {
            System.out.println(message.getTopic() + " " + message.getMessage());
        }
    }

    // ---- end of jobs 6 to 8 ----

    // ---- jobs 9 and 10: cost center and profit center fill ----

    static void costcenter() {
        // The service must be registered before runFill, because the action runs inside runFill.
        costCenterService();
        DynamicObject[] bills = costBills();
        System.out.println("prepared fields: " + runFill(new CostCenterFillOpAction(), bills));
        for (DynamicObject bill : bills) {
            int i = 0;
            // The row counter is pre-incremented, so rows print as 1, 2 and so on, each with its
            // material id and the resulting cost center or "-".
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                System.out.println(bill.get("billno") + " row " + ++i + " (material " + row.getDynamicObject("material").get("id")
                        + "): " + fillShow(row.getDynamicObject("costcenter")));
            }
        }
    }

    static void profitcenter() {
        profitCenterService();
        DynamicObject[] bills = profitBills();
        ProfitCenterFillOpAction action = new ProfitCenterFillOpAction();
        System.out.println("prepared fields: " + runFill(action, bills));
        for (DynamicObject bill : bills) {
            System.out.println(bill.get("billno") + " (org " + bill.getDynamicObject("org").get("id") + "): " + profitTargets(bill));
        }
        // The unregistration is followed by a second run of the same action on the same bills,
        // which shows the behaviour without the service.
        DispatchServiceHelper.unregister("bd", "bd", "ProfitCenterService");
        try {
            action.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        } catch (KDBizException e) {
            System.out.println("service gone -> KDBizException: " + e.getMessage());
        }
    }

    /** A fresh cost center service: entry cost center from the entry material; materials 701, 702 known. */
    public static CostCenterService costCenterService() {
        // Maps ex_purinbill's entry cost center from the entry material of type bd_material. Only
        // materials 701 (cost center 8001, "Assembly") and 702 (8002, "Packing") are known.
        CostCenterService service = new CostCenterService()
                .map("ex_purinbill", "entryentity.costcenter", Pair.of("entryentity.material", "bd_material"))
                .put("bd_material", 701, 8001, "Assembly").put("bd_material", 702, 8002, "Packing");
        DispatchServiceHelper.register("bd", "bd", "CostCenterService", service);
        return service;
    }

    /** Registers ex_purinbill (version-control date "bizdate"); P-002 row 1 is filled, P-003 has an unknown material. */
    public static DynamicObject[] costBills() {
        // The type is registered with "bizdate" as its version-control date, and every bill sets
        // bizdate to the current date.
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("ex_purinbill", "scm").setVersionControl("bizdate"));
        // One row per material. P-001 and P-002 have 701 and 702, and P-003 has only 799, which
        // the service does not know.
        long[][] materials = {{701, 702}, {701, 702}, {799}};
        DynamicObject[] bills = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // Bill numbers are built as "P-00" plus i+1, giving P-001 to P-003.
            bills[i] = fillSet(new DynamicObject(type), "billno", "P-00" + (i + 1), "bizdate", new Date());
            for (long material : materials[i]) {
                fillRow(bills[i], "entryentity", "material", fillRef("bd_material", "id", material));
            }
        }
        // P-002's first row already holds cost center 8009 "Manual", so it differs from the rows
        // the action has to fill.
        bills[1].getDynamicObjectCollection("entryentity").get(0).set("costcenter", fillRef("bos_costcenter", "id", 8009L, "name", "Manual"));
        return bills;
    }

    /** A fresh profit center service: org 100 enabled; header from dept 501, entry from material 701, subentry from project 801. */
    public static ProfitCenterService profitCenterService() {
        // Three mappings feed the header from "dept", the entry from its material and the subentry
        // from its project. The puts give 501→9001 PC01, 701→9002 PC02 and 801→9003 PC03.
        ProfitCenterService service = new ProfitCenterService(false, 100L)
                .map("ex_salbill", "profitcenter@1", "dept")
                .map("ex_salbill", "entryentity.profitcenter@1", "entryentity.material")
                .map("ex_salbill", "entryentity.subentryentity.profitcenter@1", "entryentity.subentryentity.project")
                .put("dept", 501, 9001, "PC01", "Sales").put("entryentity.material", 701, 9002, "PC02", "Hardware")
                .put("entryentity.subentryentity.project", 801, 9003, "PC03", "Projects");
        DispatchServiceHelper.register("bd", "bd", "ProfitCenterService", service);
        return service;
    }

    /** Registers ex_salbill (main org "org"); new bills S-001 (org 100, entry row 2 filled) and S-002 (org 200). */
    public static DynamicObject[] profitBills() {
        // Registered with "org" as the main organization field, the field whose value the service
        // is constructed around.
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("ex_salbill", "scm").setMainOrg("org"));
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // The org id is 100*(i+1), giving 100 for S-001 and 200 for S-002. Both bills use dept
            // 501.
            bills[i] = fillSet(new DynamicObject(type), "billno", "S-00" + (i + 1), "org", fillRef("bos_org", "id", 100L * (i + 1)),
                    "dept", fillRef("bos_adminorg", "id", 501L));
            // Each bill's first entry row has material 701 and one subentry row with project 801.
            DynamicObject row = fillRow(bills[i], "entryentity", "material", fillRef("bd_material", "id", 701L));
            fillRow(row, "subentryentity", "project", fillRef("bd_project", "id", 801L));
        }
        // Only S-001 gets a second entry row, and it already holds profit center 9099 "Manual".
        fillRow(bills[0], "entryentity", "material", fillRef("bd_material", "id", 701L),
                "profitcenter", fillRef("bd_profitcenter", "id", 9099L, "number", "PC99", "name", "Manual"));
        return bills;
    }

    /** Starts the action as the save operation does; gives the prepared field keys. */
    public static List<String> runFill(AbstractOpBizRuleAction action, DynamicObject... bills) {
        // The entity type is taken from the first bill, so all bills must share one type and at
        // least one bill must be passed.
        action.setBillEntityType((MainEntityType)bills[0].getDataEntityType());
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        // Field preparation runs before the transaction step, as in the save operation. The keys
        // the action requests are collected in args and returned.
        action.onPreparePropertys(args);
        action.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        return args.getFieldKeys();
    }

    /** Each profit center target of a bill: header, row n, row n.m. */
    public static List<String> profitTargets(DynamicObject bill) {
        // Lists the header first, then each entry row as "row n" followed by its subentry rows as
        // "row n.m", all numbered from 1.
        List<String> out = new ArrayList<>(List.of("header " + fillShow(bill.getDynamicObject("profitcenter"))));
        int i = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            out.add("row " + ++i + " " + fillShow(row.getDynamicObject("profitcenter")));
            int j = 0;
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                out.add("row " + i + "." + ++j + " " + fillShow(sub.getDynamicObject("profitcenter")));
            }
        }
        return out;
    }

    public static String fillShow(DynamicObject ref) {
        // A missing reference prints "-"; otherwise every value of the object is printed in the
        // order getValues gives.
        return ref == null ? "-" : String.valueOf(ref.getValues().values());
    }

    /**
     * Appends a new row to the named collection and returns it, so that the row can serve as
     * parent of a subentry, as in profitBills.
     */
    public static DynamicObject fillRow(DynamicObject parent, String entry, Object... kv) {
        return fillSet(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject fillRef(String entity, Object... kv) {
        return fillSet(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /**
     * Arguments alternate between a String key and its value. An odd count runs past the end of
     * kv, and a non-String key fails the cast.
     */
    public static DynamicObject fillSet(DynamicObject object, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            object.set((String)kv[i], kv[i + 1]);
        }
        return object;
    }

    // ---- end of jobs 9 and 10 ----

    // ---- jobs 11 to 13: developer portal, dispatch and eventual consistency ----

    /** Registers a new DcsProjectService linked to the project, starts RegisterService, gets the plug-in. */
    public static IDcsServiceExtPlugin dcsPlugin(String project) throws Exception {
        // The project service is registered before RegisterService starts, and the plug-in is
        // fetched only after the start.
        DispatchServiceHelper.register("dcs", "dcsplat", "DcsProjectService", new DcsProjectService(Map.of("name", project)));
        new RegisterService().start();
        return DevPortalPluginProvider.getPlugin(IDcsServiceExtPlugin.class);
    }

    static void dcs() throws Exception {
        IDcsServiceExtPlugin p = dcsPlugin("demo_project");
        // The same four arguments, ex_order, bill, demo and demoapp, are passed to most of the
        // calls below.
        String n = "ex_order", t = "bill", c = "demo", a = "demoapp";
        show("enableDcsMode", p.enableDcsMode());
        show("getLinkProjectInfo", p.getLinkProjectInfo());
        // Logs in before any user or metadata call, so that later results reflect a logged-in
        // user.
        show("loginDcsByGit", p.loginDcsByGit("alice", "secret", true));
        show("getDcsUserInfo", p.getDcsUserInfo());
        show("checkMetaNumber", p.checkMetaNumber(n, "1001", t, c, a, true));
        // The sequence follows a check-out/check-in cycle: check out, inspect, check in with a
        // comment, then verify and read back the XML.
        show("checkOutMeta", p.checkOutMeta(n, t, c, a));
        show("hasCheckOutByApp", p.hasCheckOutByApp(c, a));
        show("checkOutUserInfo", p.checkOutUserInfo(n, t, c, a));
        show("checkInMeta", p.checkInMeta("<bill number='ex_order'/>", n, t, c, a, "first version", false));
        show("checkMetaExistGit", p.checkMetaExistGit(n, t, c, a));
        show("checkMetaVersion", p.checkMetaVersion(n, t, c, a));
        show("getMetaXml", p.getMetaXml(n, t, c, a));
        show("pullMetaDataFromGit", p.pullMetaDataFromGit(n, t, c, a));
        show("getProjectListByCloudAppNumber", p.getProjectListByCloudAppNumber(n, t, c));
        // Checks out again after check-in. The number is then changed to ex_salesorder and the XML
        // is read once more under the old number.
        show("checkOutMeta", p.checkOutMeta(n, t, c, a));
        show("checkModifyNumber", p.checkModifyNumber(n, t, c, a));
        show("modifyNumber", p.modifyNumber(n, "ex_salesorder", t, c, a));
        show("getMetaXml (old number)", p.getMetaXml(n, t, c, a));
    }

    static void show(String call, CustomApiResult r) {
        // A true status prints the data; otherwise the error code and message are printed.
        System.out.println(call + " -> " + (r.getStatus() ? "ok " + r.getData() : "failed " + r.getErrorCode() + ": " + r.getMessage()));
    }

    /**
     * Registered three times by dispatchServices. hello uses both arguments, while bye ignores
     * times.
     */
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
        // Registers the same service name under app "app"+s in three clouds, "isv"+s, "demo"+s and
        // "bos", with service types isv, biz and bos.
        for (String[] e : new String[][] {{"isv", "isv" + s}, {"biz", "demo" + s}, {"bos", "bos"}}) {
            DispatchServiceHelper.register(e[1], "app" + s, "DemoService", new DemoService(e[0]));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gbs_biz_mservice");
            // Only "hello" is listed in gbs_biz_mservice, so "bye" exists on the object but has no
            // row.
            row.set("method", "hello");
            row.set("service_name", "DemoService");
            row.set("appid", "app" + s);
            row.set("cloudid", e[1]);
            row.set("service_type", e[0]);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        // The external API named "api"+s answers with the "name" entry of its parameter map.
        DispatchServiceHelper.registerApi("api" + s, params -> "api hello " + params.get("name"));
    }

    static void dispatch() {
        // Metrics are switched on without a tenant prefix, and the property is cleared again at
        // the end of the job.
        System.setProperty("bizMetrics.enable", "true");
        dispatchServices(".ex");
        // Discards messages queued during setup, so that the final drain shows only those from the
        // calls below.
        KafkaBlockingQueue.drain();
        // Eight calls result: throw flag false and true, times check true and false, times hello
        // and bye. Only hello is listed.
        for (String flag : new String[] {"false", "true"}) {
            System.setProperty("biz.servicehelper.throw.ex", flag);
            for (boolean check : new boolean[] {true, false}) {
                for (String m : new String[] {"hello", "bye"}) {
                    call("throw.ex=" + flag + " check=" + check + " biz " + m,
                            () -> BizDispatchServiceHelper.invokeBizService(check, "demo.ex", "app.ex", "DemoService", m, "Ann", 2));
                }
            }
        }
        // The throw flag is cleared, so the remaining entry points run without it.
        System.clearProperty("biz.servicehelper.throw.ex");
        call("invokeService", () -> BizDispatchServiceHelper.invokeService(true, "isv.ex", "app.ex", "DemoService", "hello", "Bob", 3));
        call("invokeBOSService", () -> BizDispatchServiceHelper.invokeBOSService(true, "app.ex", "DemoService", "hello", "Cy", 4));
        call("invokeExternalService", () -> BizDispatchServiceHelper.invokeExternalService("callerapp", "api.ex", Map.of("name", "Dee")));
        for (KafkaMessage m : KafkaBlockingQueue.drain()) {
            // Each message body is parsed as JSON and only its "labels" entry is printed.
            System.out.println("metric " + m.getTopic() + " " + JSON.parseObject(m.getMessage()).get("labels"));
        }
        System.clearProperty("bizMetrics.enable");
    }

    /**
     * Prints either the result or the exception's simple class name and message, so that one
     * failing call doesn't stop the job.
     */
    static void call(String what, Callable<Object> call) {
        try {
            System.out.println(what + " -> " + call.call());
        } catch (Exception e) {
            // Only a KDBizException contributes an error code, which is printed before the
            // message.
            String code = e instanceof KDBizException k ? " " + k.getErrorCode().getCode() : "";
            System.out.println(what + " -> " + e.getClass().getSimpleName() + code + ": " + e.getMessage());
        }
    }

    /** Saves a bill of type ex_ecbill (route "scm"): a write in the current transaction. */
    public static DynamicObject saveEcBill(String billNo) {
        // The type is registered on every call, and the saved copy returned by save is the object
        // whose id is read afterwards.
        EntityMetadataCache.register(new BillEntityType("ex_ecbill", "scm", "billno", new DynamicProperty("billno")));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ex_ecbill");
        bill.set("billno", billNo);
        return SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }

    static void ec() throws Exception {
        // The class name serves as a scene code, and printScene later looks the scene up by that
        // code.
        String scene = Example.class.getName();
        DBRoute route = new DBRoute("scm");
        Param none = new Param("cancel");
        // The first call is made outside any transaction, through call, so that its outcome is
        // printed instead of ending the job.
        call("outside a transaction", () -> {
            ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, route, scene, "ex_stockservice", List.of(), List.of(), false);
            return "registered";
        });
        try (TXHandle tx = TX.required()) {
            // Inside the transaction but before any write, the overload that takes an entity type
            // and ids is tried on the id 1.
            call("before any write", () -> {
                ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, new MainEntityType("ex_ecbill", "scm"), List.of(1L), false);
                return "registered";
            });
            // The save is the transaction's first write, and its generated id becomes the business
            // id of every registration below.
            DynamicObject bill = saveEcBill("EC-0001");
            IDataEntityType type = bill.getDataEntityType();
            List<Long> ids = List.of(bill.getLong("id"));
            List<String> info = List.of("ex_ecbill#" + ids.get(0)), bizIds = List.of(ids.get(0).toString());
            // Each branch is registered through four overloads in turn: by type, by route with
            // true, by scene, and by route and scene with info and bizIds.
            for (String branch : new String[] {"ex_stockservice", "ex_creditservice"}) {
                Param p = new Param("confirm", "EC-0001", branch);
                ECServiceHelper.execute("demo", "demoapp", branch, p, type, ids, false);
                ECServiceHelper.execute("demo", "demoapp", branch, p, route, type, ids, true);
                ECServiceHelper.execute("demo", "demoapp", branch, p, scene, type, ids, false);
                ECServiceHelper.execute("demo", "demoapp", branch, p, route, scene, branch, info, bizIds, true);
            }
            printScene(scene);
            // The session is read while the transaction is still open, so it lists every
            // participant registered above.
            Map<String, Object> session = ECGlobalSession.get();
            for (Map<String, Object> pt : (List<Map<String, Object>>)session.get("participants")) {
                Param p = (Param)pt.get("param");
                System.out.println("participant " + pt.get("branchScenesCode") + " " + p.getMethodName() + p.getArgs() + " bizIds " + pt.get("bizIds"));
            }
            // Every session entry except the participant list is printed.
            System.out.println("session " + session.entrySet().stream().filter(e -> !e.getKey().equals("participants")).toList());
            // The thread-local scene name is set before the next call, so that printScene can show
            // the description stored for "ex_named_scene".
            ECServiceHelper.setThreadLocalSceneName("Example order confirmation");
            ECServiceHelper.execute("demo", "demoapp", "ex_stockservice", none, route, "ex_named_scene", "ex_stockservice", info, bizIds, false);
            printScene("ex_named_scene");
            // The session is ended before the try block closes the transaction.
            ECGlobalSession.end();
        }
    }

    static void printScene(String code) {
        // The scene is loaded by its code, and the same filter is used to count its rows.
        QFilter[] filter = new QFilter("code", "=", code).toArray();
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", "code", filter);
        // Expects the scene row to exist. Prints the row count, the scene description and the
        // branch codes of its entry rows.
        System.out.println("bos_kdtx_scenes: " + QueryServiceHelper.query("bos_kdtx_scenes", "code", filter).size() + " row " + code + " \""
                + scene.getString("tx_desc") + "\", branches " + scene.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("b_code")).toList());
    }

    // ---- end of jobs 11 to 13 ----
}
