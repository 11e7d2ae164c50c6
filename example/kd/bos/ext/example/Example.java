package kd.bos.ext.example;

import kd.bos.context.RequestContext;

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

    static void dcs() throws Exception {
    }

    static void dispatch() {
    }

    static void ec() throws Exception {
    }

    // ---- end of jobs 11 to 13 ----
}
