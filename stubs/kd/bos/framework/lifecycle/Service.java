// Stand-in for the platform interface kd.bos.framework.lifecycle.Service: a service the platform starts.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
