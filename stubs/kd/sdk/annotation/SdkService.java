// Stand-in for the platform annotation kd.sdk.annotation.SdkService.
package kd.sdk.annotation;

public @interface SdkService {

    String name();
}
