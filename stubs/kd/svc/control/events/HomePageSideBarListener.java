// Stand-in for the platform interface kd.svc.control.events.HomePageSideBarListener.
package kd.svc.control.events;

public interface HomePageSideBarListener {

    default void homePageSideBarclick(HomePageSideBarEvent evt) {
    }
}
