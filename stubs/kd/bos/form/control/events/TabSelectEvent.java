// Stand-in for the platform class kd.bos.form.control.events.TabSelectEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    public TabSelectEvent(Object source) {
        super(source);
    }
}
