// Stand-in for the platform class kd.bos.form.container.Tab: tab pages, of which one is selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /**
     * The client selected a tab: it becomes current and the listeners hear of it.
     */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this));
        }
    }
}
