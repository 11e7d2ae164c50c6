// Stand-in for the platform class kd.bos.db.tx.TX: transaction scopes bound to the thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Each scope knows whether it is a transaction and, if so, the route of its first write. A scope
 * that joins an outer transaction shares that record.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle outer = SCOPES.get().peek();
        return push(new TXHandle(true, outer != null && outer.inTx ? outer.written : new String[1]));
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(true, new String[1]));
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(false, null));
    }

    public static boolean inTX() {
        TXHandle current = SCOPES.get().peek();
        return current != null && current.inTx;
    }

    public static String getWrittenRouteKey() {
        return inTX() ? SCOPES.get().peek().written[0] : null;
    }

    /**
     * Called by the stand-in's writers: records the route of the first write in the current
     * transaction.
     */
    public static void written(String routeKey) {
        if (inTX() && SCOPES.get().peek().written[0] == null) {
            SCOPES.get().peek().written[0] = routeKey;
        }
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
