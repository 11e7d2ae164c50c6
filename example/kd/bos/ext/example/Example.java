package kd.bos.ext.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.bd.service.CostCenterService;
import kd.bd.bd.service.ProfitCenterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.operation.bizrule.CostCenterFillOpAction;
import kd.bos.ext.bd.operation.bizrule.ProfitCenterFillOpAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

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
        costCenterService();
        DynamicObject[] bills = costBills();
        System.out.println("prepared fields: " + runFill(new CostCenterFillOpAction(), bills));
        for (DynamicObject bill : bills) {
            int i = 0;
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
        DispatchServiceHelper.unregister("bd", "bd", "ProfitCenterService");
        try {
            action.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        } catch (KDBizException e) {
            System.out.println("service gone -> KDBizException: " + e.getMessage());
        }
    }

    /** A fresh cost center service: entry cost center from the entry material; materials 701, 702 known. */
    public static CostCenterService costCenterService() {
        CostCenterService service = new CostCenterService()
                .map("ex_purinbill", "entryentity.costcenter", Pair.of("entryentity.material", "bd_material"))
                .put("bd_material", 701, 8001, "Assembly").put("bd_material", 702, 8002, "Packing");
        DispatchServiceHelper.register("bd", "bd", "CostCenterService", service);
        return service;
    }

    /** Registers ex_purinbill (version-control date "bizdate"); P-002 row 1 is filled, P-003 has an unknown material. */
    public static DynamicObject[] costBills() {
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("ex_purinbill", "scm").setVersionControl("bizdate"));
        long[][] materials = {{701, 702}, {701, 702}, {799}};
        DynamicObject[] bills = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            bills[i] = fillSet(new DynamicObject(type), "billno", "P-00" + (i + 1), "bizdate", new Date());
            for (long material : materials[i]) {
                fillRow(bills[i], "entryentity", "material", fillRef("bd_material", "id", material));
            }
        }
        bills[1].getDynamicObjectCollection("entryentity").get(0).set("costcenter", fillRef("bos_costcenter", "id", 8009L, "name", "Manual"));
        return bills;
    }

    /** A fresh profit center service: org 100 enabled; header from dept 501, entry from material 701, subentry from project 801. */
    public static ProfitCenterService profitCenterService() {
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
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("ex_salbill", "scm").setMainOrg("org"));
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            bills[i] = fillSet(new DynamicObject(type), "billno", "S-00" + (i + 1), "org", fillRef("bos_org", "id", 100L * (i + 1)),
                    "dept", fillRef("bos_adminorg", "id", 501L));
            DynamicObject row = fillRow(bills[i], "entryentity", "material", fillRef("bd_material", "id", 701L));
            fillRow(row, "subentryentity", "project", fillRef("bd_project", "id", 801L));
        }
        fillRow(bills[0], "entryentity", "material", fillRef("bd_material", "id", 701L),
                "profitcenter", fillRef("bd_profitcenter", "id", 9099L, "number", "PC99", "name", "Manual"));
        return bills;
    }

    /** Starts the action as the save operation does; gives the prepared field keys. */
    public static List<String> runFill(AbstractOpBizRuleAction action, DynamicObject... bills) {
        action.setBillEntityType((MainEntityType)bills[0].getDataEntityType());
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        action.onPreparePropertys(args);
        action.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        return args.getFieldKeys();
    }

    /** Each profit center target of a bill: header, row n, row n.m. */
    public static List<String> profitTargets(DynamicObject bill) {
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
        return ref == null ? "-" : String.valueOf(ref.getValues().values());
    }

    public static DynamicObject fillRow(DynamicObject parent, String entry, Object... kv) {
        return fillSet(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject fillRef(String entity, Object... kv) {
        return fillSet(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject fillSet(DynamicObject object, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            object.set((String)kv[i], kv[i + 1]);
        }
        return object;
    }

    // ---- end of jobs 9 and 10 ----

    // ---- jobs 11 to 13: developer portal, dispatch and eventual consistency ----

    static void dcs() throws Exception {
    }

    static void dispatch() {
    }

    static void ec() throws Exception {
    }

    // ---- end of jobs 11 to 13 ----
}
