/*
 * Drives the background task exception icons and slide panels on a home page's side bar. When the
 * user switches a tab, the plugin queues a client callback. On that callback, virtualTabOpen finds
 * the view in the selected tab and asks the bd/gbs BgTaskExceptionService whether exceptions exist
 * for that view's bill form. It then shows either a highlighted or a grey icon and registers a
 * list panel form and a detail panel form. Clicking either icon opens the list panel for a list
 * view, or the detail panel for a bill form view. The "openslipbybgtask" operation opens a bill in
 * a new main tab, using the "appId" and "pageId" values kept in this page's cache.
 */
package kd.bd.gbs.plugin.backgroundtask.form;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.HomePageSideBar;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBarPlugin extends AbstractFormPlugin implements HomePageSideBarListener, TabSelectListener {

    /**
     * Key of the side bar control, used both to register the click listener and as the target of
     * the "setTabIcons" client call.
     */
    private static final String HOMEPAGESIDEBARAP = "homepagesidebarap";

    private static final Log log = LogFactory.getLog(HomePageSideBarPlugin.class);

    /**
     * 侧边事件注册
     * 
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Both controls are null-checked, so a page that lacks the side bar or the "tabap" tab
        // still loads and only loses that listener.
        HomePageSideBar homePageSideBar = this.getControl(HOMEPAGESIDEBARAP);
        if (homePageSideBar != null) {
            homePageSideBar.addHomePageSideBarListener(this);
        }

        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        super.registerListener(e);

    }

    /**
     * 监听侧边栏图标，弹出面板
     * 
     * @param evt
     */
    @Override
    public void homePageSideBarclick(HomePageSideBarEvent evt) {
        // Both icon ids open the same panel, so the panel opens whether the icon is highlighted or
        // grey. A list view opens the list panel and a form view opens the detail panel. Any other
        // view, including a null one, opens nothing.
        if ("backgroundTask".equals(evt.getArgs().get("controlKey")) || "backgroundTaskGrey".equals(evt.getArgs().get("controlKey"))) {
            IFormView view = this.getCurrentView();
            String billFormId = this.getBillFormId();
            if (view instanceof ListView) {
                showFormByList(billFormId);
            }else if (view instanceof FormView) {
                showForm(billFormId, view);
            }

        }
        HomePageSideBarListener.super.homePageSideBarclick(evt);
    }

    /**
     * The id is looked up only when the view has no "_submaintab_" control. When it has one, the
     * result is "" if the selected sub tab is "appmiantab" and null otherwise. A null view also
     * gives null.
     */
    protected String getBillFormId() {
        IFormView view = this.getCurrentView();
        String billFormId = null;
        if (view != null) {
            Tab submaintab = (Tab)view.getControl("_submaintab_");
            if (submaintab != null) {
                String currentTab = submaintab.getCurrentTab();
                if ("appmiantab".equals(currentTab)) {
                    billFormId = "";
                }
            } else {
                billFormId = getBillFormId(view);
            }
        }
        return billFormId;
    }

    /**
     * 展示热点问题
     * 
     * @param result 表单参数
     * @param entityUrl 参数
     */
    protected void showHotQuestion(Object result, String entityUrl) {
    }

    /**
     * Resolves the page in the selected "tabap" tab, then goes down one level when that page has a
     * "_submaintab_" whose selected tab is not "appmiantab". Example: if tabap selects "p1" and
     * p1's sub tab selects "p2", the view of p2 is returned. Returns null when no view is
     * registered for the selected tab id.
     */
    protected IFormView getCurrentView() {
        Tab appTab = getView().getControl("tabap");
        String currentTab = appTab.getCurrentTab();
        IFormView view = getView().getViewNoPlugin(currentTab);

        if (view == null) {
            return view;
        }

        Tab submaintab = (Tab)view.getControl("_submaintab_");
        if (submaintab == null) {
            return view;
        } else {
            String pageId = submaintab.getCurrentTab();
            if (!"appmiantab".equals(pageId)) {
                view = view.getViewNoPlugin(pageId);
            }
        }
        return view;
    }

    /**
     * List views report their own bill form, and other views read the "billFormId" custom
     * parameter. In both cases a null result falls back to the form id of the view's show
     * parameter.
     */
    private String getBillFormId(IFormView view) {
        String billFormId = null;
        if (view instanceof ListView) {
            billFormId = ((ListView)view).getBillFormId();

        } else {
            billFormId = (String)view.getFormShowParameter().getCustomParams().get("billFormId");
        }
        if (billFormId == null) {
            billFormId = view.getFormShowParameter().getFormId();
        }
        return billFormId;
    }

    /**
     * 设置虚拟tab集合
     *
     * @param view 视图
     */
    public void virtualTabOpen(IFormView view) {
        // Both flags start false, so when the service reports the feature off, both icons are sent
        // with "vi" false and neither is shown.
        long startTime = System.currentTimeMillis();
        boolean highLightFlag = false;
        boolean unHighLightFlag = false;

        if (view == null || view.getFormShowParameter() == null) {
            return;
        }

        String appId = view.getFormShowParameter().getAppId();
        // The app id is stored in this page's cache so afterDoOperation can open bills under the
        // same app. Every refresh of this page overwrites it, so the tab refreshed last wins.
        this.getPageCache().put("appId", appId);

        String billFormId = this.getBillFormId(view);

        Integer logHasExceptionInfo = null;
        // The per-bill-form configuration flag decides whether the exception query runs at all.
        // When it is false, logHasExceptionInfo stays null.
        Boolean flag = (Boolean)DispatchServiceHelper.invokeBizService("bd", "gbs",
            "BgTaskExceptionService", "getBackgroundTaskConfig", new Object[] {billFormId});
        if (flag) {
            Long lastDay = (Long)DispatchServiceHelper.invokeBizService("bd", "gbs",
                "BgTaskExceptionService", "getLastDay", new Object[] {});
            // Start of the look-back window: for example, if getLastDay returns 7, the query
            // covers exceptions from seven days before now.
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now().minusDays(lastDay));

            // Exactly one flag is set after this call: a result of 4 shows the grey icon, and any
            // other result shows the highlighted one.
            int hasExceptionInfo = (Integer)DispatchServiceHelper
                .invokeBizService("bd", "gbs", "BgTaskExceptionService","hasExceptionInfo", new Object[] {billFormId, timestamp, 200});
            logHasExceptionInfo = hasExceptionInfo;
            if (hasExceptionInfo == 4) {
                unHighLightFlag = true;
            } else {
                highLightFlag = true;
            }
            
        }
        IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);

        // The two icon entries share an icon and title and differ only in id and visibility. Their
        // ids are the ones that homePageSideBarclick checks.
        Map<String, Object> highLightTab = new HashMap<String, Object>();
        highLightTab.put("id", "backgroundTask");
        highLightTab.put("icon", "kdfont-yujing4");
        highLightTab.put("title", ResManager.loadKDString("异常服务", "BizAppHomePlugin_2", "bos-ext-bd", new Object[0]));
        highLightTab.put("vi", highLightFlag);

        List<Map<String, Object>> tabIconList = new ArrayList<Map<String, Object>>();
        tabIconList.add(highLightTab);

        Map<String, Object> greyTab = new HashMap<String, Object>();
        greyTab.put("id", "backgroundTaskGrey");
        greyTab.put("icon", "kdfont-yujing4");
        greyTab.put("title", ResManager.loadKDString("异常服务", "BizAppHomePlugin_2", "bos-ext-bd", new Object[0]));
        greyTab.put("vi", unHighLightFlag);

        tabIconList.add(greyTab);

        viewProxy.invokeControlMethod(HOMEPAGESIDEBARAP, "setTabIcons", new Object[] {tabIconList});

        // 设置侧边栏的picker列表
        Map<String, Object> slideParams = new HashMap(1);
        slideParams.put("dc", "right");
        slideParams.put("formId", "gbs_bgtasklistsidebar");
        Map<String, Object> offsetMap = new HashMap<>(1);
        offsetMap.put("top", "48");
        slideParams.put("offsetInAllDC", offsetMap);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("width", "360px");
        slideParams.put("style", styleMap);
        // The list panel and the detail panel are both registered through the same
        // "setSlideBillFormId" action, list first. They share the same style map, 360px wide, with
        // a top offset of 48.
        viewProxy.addAction("setSlideBillFormId", slideParams);

        // 设置侧边栏的详情
        Map<String, Object> detailParams = new HashMap<String, Object>(1);
        detailParams.put("dc", "right");
        detailParams.put("formId", "gbs_bgtaskdetailsidebar");

        Map<String, Object> detailOffsetMap = new HashMap<String, Object>(1);
        detailOffsetMap.put("top", "48");
        detailParams.put("offsetInAllDC", detailOffsetMap);

        detailParams.put("style", styleMap);
        viewProxy.addAction("setSlideBillFormId", detailParams);

        // Logs the elapsed milliseconds together with the service result. The result is logged as
        // null when the configuration flag was off.
        log.info("virtualTabOpen cost {}ms, billFormId={}, hasExceptionInfo={}, highLight={}, unHighLight={}", System.currentTimeMillis() - startTime, billFormId, logHasExceptionInfo, highLightFlag, unHighLightFlag);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The operation's option variables carry the bill type and id. These become the form id
        // and primary key of the bill that is opened.
        if ("openslipbybgtask".equals(args.getOperateKey())) {
            FormOperate formOperate = (FormOperate)args.getSource();
            OperateOption option = formOperate.getOption();
            String billType = (String)option.getVariableValue("billType");
            String billId = (String)option.getVariableValue("billId");

            // The page id prefix is created once, from the current millis, and reused from the
            // page cache. Each bill therefore gets a stable page id such as "123_456" for prefix
            // "123" and bill 456, so the same bill id maps to the same page.
            String jumpPageKey = this.getPageCache().get("pageId");
            if (StringUtils.isEmpty(jumpPageKey)) {
                jumpPageKey = String.valueOf(System.currentTimeMillis());
                this.getPageCache().put("pageId", jumpPageKey);
            }

            String formPageId = jumpPageKey + "_" + billId;

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(billType);
            showParameter.setPkId(billId);

            // The app id is whatever virtualTabOpen last cached. It is null if no tab refresh has
            // happened on this page yet.
            String appId = this.getPageCache().get("appId");
            showParameter.setAppId(appId);

            showParameter.setPageId(formPageId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * Opens no panel when the model's "id" value is null. Otherwise it passes the bill number, the
     * id as a string and the bill type as the detail panel's params, at a top offset of 80.
     */
    private void showForm(String billFormId, IFormView view) {
        Object id = view.getModel().getValue("id");
        if (id == null) {
            return;
        }
        String idStr = String.valueOf(id);

        Object number = null;
        // The bill number is the value of the open bill's bill-no field. It stays null when the
        // bill's type is not a BillEntityType.
        DynamicObjectType dynamicObjectType = view.getModel().getDataEntity().getDynamicObjectType();
        if (dynamicObjectType instanceof BillEntityType) {
            number = view.getModel().getValue(((BillEntityType)dynamicObjectType).getBillNo());
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> slideParams = new HashMap(1);
        slideParams.put("dc", "right");
        slideParams.put("formId", "gbs_bgtaskdetailsidebar");
        Map<String, Object> map = new HashMap<>(1);
        map.put("top", "80");
        slideParams.put("offsetInAllDC", map);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("width", "360px");
        slideParams.put("style", styleMap);

        Map<String, Object> customMap = new HashMap<>(3);
        customMap.put("billNo", number);
        customMap.put("id", idStr);
        customMap.put("billType", billFormId);

        slideParams.put("params", customMap);

        proxy.addAction("showSlideBill", slideParams);

    }

    /**
     * Sends the bill type to the list panel as a param and places the panel at a top offset of 82,
     * instead of the 48 used when the panel is registered.
     */
    private void showFormByList(String billFormId) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> slideParams = new HashMap<>(1);
        slideParams.put("dc", "right");
        slideParams.put("formId", "gbs_bgtasklistsidebar");
        Map<String, Object> customMap = new HashMap<>(3);
        customMap.put("billType", billFormId);
        slideParams.put("params", customMap);
        Map<String, Object> map = new HashMap<>(1);
        map.put("top", "82");
        slideParams.put("offsetInAllDC", map);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("width", "360px");
        slideParams.put("style", styleMap);

        // The list panel gets the caller's page id and bill type in its own params, so other
        // pages opening the panel at the same time do not overwrite them.
        customMap.put("pageId", this.getView().getPageId());
        proxy.addAction("showSlideBill", slideParams);
    }

    /**
     * The icon refresh does not run here. It runs when the client returns the
     * "handleExceptionShowIcon" callback, which clientCallBack handles.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // tab切换时重新获取异常详情
        this.getView().addClientCallBack("handleExceptionShowIcon");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The view is resolved again at callback time, so the icons reflect the tab that is
        // selected after the switch.
        if ("handleExceptionShowIcon".equals(e.getName())) {
            IFormView view = getCurrentView();
            virtualTabOpen(view);
        }
    }

}
