// Stand-in for the platform class kd.svc.control.HomePageSideBar: the home page's side bar of icons.
package kd.svc.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBar extends Control {

    private final List<HomePageSideBarListener> listeners = new ArrayList<>();

    public HomePageSideBar(String key) {
        super(key);
    }

    public void addHomePageSideBarListener(HomePageSideBarListener listener) {
        listeners.add(listener);
    }

    /**
     * The client clicked an icon; args carry its "controlKey".
     */
    public void click(Map<String, Object> args) {
        for (HomePageSideBarListener listener : listeners) {
            listener.homePageSideBarclick(new HomePageSideBarEvent(this, args));
        }
    }
}
