// Stand-in for the platform annotation kd.sdk.annotation.SdkInternal.
package kd.sdk.annotation;

public @interface SdkInternal {
}
