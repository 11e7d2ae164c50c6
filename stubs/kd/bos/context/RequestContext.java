// Stand-in for the platform class kd.bos.context.RequestContext: the tenant, account and user of the current request.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current;

    private final String tenantId;

    private final String accountId;

    private final long currUserId;

    private final String traceId = UUID.randomUUID().toString();

    private RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    /**
     * Called by the host when a request starts.
     */
    public static RequestContext create(String tenantId, String accountId, long currUserId) {
        current = new RequestContext(tenantId, accountId, currUserId);
        return current;
    }

    public static RequestContext get() {
        return current;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
