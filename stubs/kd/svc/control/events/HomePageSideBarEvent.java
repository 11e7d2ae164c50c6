// Stand-in for the platform class kd.svc.control.events.HomePageSideBarEvent.
package kd.svc.control.events;

import java.util.EventObject;
import java.util.Map;

public class HomePageSideBarEvent extends EventObject {

    private final Map<String, Object> args;

    public HomePageSideBarEvent(Object source, Map<String, Object> args) {
        super(source);
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
