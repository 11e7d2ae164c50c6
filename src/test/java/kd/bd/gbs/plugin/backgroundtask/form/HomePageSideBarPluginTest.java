/*
 * Drives the home page side bar plugin through a test home page view: it selects tabs, clicks
 * icons and opens bills, then reads back the client actions and shown forms the plugin produced.
 * Each test gets a fresh instance, so the constructor rebuilds the stubbed background task service
 * and a home page view bound to this plugin.
 */
package kd.bd.gbs.plugin.backgroundtask.form;

import static kd.bos.ext.example.Example.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;

class HomePageSideBarPluginTest {

    private final HomePageSideBarPlugin plugin = new HomePageSideBarPlugin();

    private final FormView home;

    HomePageSideBarPluginTest() {
        bgTaskService();
        home = homePage(plugin);
    }

    /** The "vi" flags of the highlighted and the grey icon sent on selecting this page. */
    private List<Object> iconsOn(String pageId) {
        selectTab(home, pageId);
        return icons();
    }

    @SuppressWarnings("unchecked")
    private List<Object> icons() {
        // Exactly one setTabIcons action must have been sent; its first argument is a list of icon
        // maps whose vi entries are returned in order.
        List<Object> sent = takeActions(home, "homepagesidebarap.setTabIcons");
        assertEquals(1, sent.size());
        return ((List<Map<String, Object>>)((Object[])sent.get(0))[0]).stream().map(i -> i.get("vi")).toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> clickOn(String pageId, String controlKey) {
        selectTab(home, pageId);
        // Clearing after the tab switch means only the click's own actions are searched for
        // showSlideBill.
        home.getClientActions().clear();
        clickIcon(home, controlKey);
        List<Object> shown = takeActions(home, "showSlideBill");
        return shown.isEmpty() ? null : (Map<String, Object>)shown.get(0);
    }

    @Test
    void tabSelectRefreshesIcons() {
        selectTab(home, "listpage");
        // Selecting the list page sends setSlideBillFormId twice, then one icon refresh with the
        // highlighted icon visible and the grey one hidden.
        assertEquals(2, home.getClientActions().stream().filter(a -> "setSlideBillFormId".equals(a[0])).count());
        assertEquals(List.of(true, false), icons());
    }

    @Test
    void iconClickOpensTaskList() {
        Map<String, Object> slide = clickOn("listpage", "backgroundTask");
        assertEquals("gbs_bgtasklistsidebar", slide.get("formId"));
        assertEquals(Map.of("billType", BILL_HOT, "pageId", "homepage"), slide.get("params"));
    }

    @Test
    void openslipOpensBillInNewTab() {
        selectTab(home, "apppage");
        // Another user's home page refreshing its list page must not change this page's app id.
        selectTab(homePage(new HomePageSideBarPlugin()), "listpage");
        openSlip(plugin, BILL_OLD, "900001");
        BillShowParameter shown = (BillShowParameter)home.getShownForms().get(0);
        assertEquals(BILL_OLD, shown.getFormId());
        assertEquals("900001", shown.getPkId());
        assertEquals("demo_fi", shown.getAppId());
        // The page id is a number, an underscore and the bill's primary key.
        assertTrue(shown.getPageId().matches("\\d+_900001"), shown.getPageId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void greyWithoutRecentExceptionNoneWhenConfigOff() {
        assertEquals(List.of(false, true), iconsOn("apppage"));
        // Switching the app page's sub tab to appmiantab hides both icons.
        home.getViewNoPlugin("apppage").<Tab>getControl("_submaintab_").select("appmiantab");
        assertEquals(List.of(false, false), iconsOn("apppage"));
    }

    @Test
    void billPageGetsDetailAppMainTabNothing() {
        Map<String, Object> slide = clickOn("apppage", "backgroundTaskGrey");
        assertEquals("gbs_bgtaskdetailsidebar", slide.get("formId"));
        assertEquals(Map.of("id", "900001", "billType", BILL_OLD, "billNo", "INV-0001"), slide.get("params"));
        home.getViewNoPlugin("apppage").<Tab>getControl("_submaintab_").select("appmiantab");
        // With appmiantab selected, clicking the icon opens no slide bill.
        assertNull(clickOn("apppage", "backgroundTask"));
    }

    @Test
    void sameBillSamePageId() throws InterruptedException {
        openSlip(plugin, BILL_OLD, "900001");
        // The pause lets any clock-based part of a freshly built id change, so equal ids below
        // show that the first page id is reused for the same bill.
        Thread.sleep(5);
        openSlip(plugin, BILL_OLD, "900001");
        openSlip(plugin, BILL_HOT, "900002");
        List<String> pageIds = home.getShownForms().stream().map(p -> p.getPageId()).toList();
        assertEquals(pageIds.get(0), pageIds.get(1));
        // A different bill keeps the same numeric prefix; only the primary key suffix differs.
        assertEquals(pageIds.get(0).replace("_900001", "_900002"), pageIds.get(2));
    }
}
