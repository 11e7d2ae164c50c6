// Stand-in for the platform class kd.bos.kdtx.sdk.ext.provider.BaseECService: the base of eventual-consistency services.
package kd.bos.kdtx.sdk.ext.provider;

public abstract class BaseECService {
}
