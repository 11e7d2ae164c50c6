// Stand-in for the platform class kd.bos.db.tx.TX: transaction scopes bound to the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

/**
 * A scope is a transaction of its own, one that joins the outer transaction, or none.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle outer = SCOPES.get().peek();
        return push(new TXHandle(true, outer != null && outer.inTx ? outer.root : null));
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(true, null));
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(false, null));
    }

    public static boolean inTX() {
        TXHandle current = SCOPES.get().peek();
        return current != null && current.inTx;
    }

    public static String getWrittenRouteKey() {
        return inTX() ? SCOPES.get().peek().root.writtenRouteKey : null;
    }

    /**
     * Called by the stand-in's writers: records the route of the first write in the current
     * transaction.
     */
    public static void written(String routeKey) {
        if (inTX() && SCOPES.get().peek().root.writtenRouteKey == null) {
            SCOPES.get().peek().root.writtenRouteKey = routeKey;
        }
    }

    /**
     * The current transaction's connection to the route, opened on first use; null outside a
     * transaction.
     */
    public static Connection connection(String routeKey, Callable<Connection> opener) throws Exception {
        if (!inTX()) {
            return null;
        }
        TXHandle root = SCOPES.get().peek().root;
        Connection conn = root.connections.get(routeKey);
        if (conn == null) {
            conn = opener.call();
            conn.setAutoCommit(false);
            root.connections.put(routeKey, conn);
        }
        return conn;
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
