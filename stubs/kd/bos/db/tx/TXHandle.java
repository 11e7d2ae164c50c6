// Stand-in for the platform class kd.bos.db.tx.TXHandle: one transaction scope, ended by close.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    final boolean inTx;

    /**
     * The scope that owns the transaction: this one, or the outer one it joined.
     */
    final TXHandle root;

    final Map<String, Connection> connections = new LinkedHashMap<>();

    String writtenRouteKey;

    private boolean rollback;

    TXHandle(boolean inTx, TXHandle root) {
        this.inTx = inTx;
        this.root = root == null ? this : root;
    }

    public void markRollback() {
        root.rollback = true;
    }

    /**
     * Ending the owning scope commits its database work, or rolls it back when marked.
     */
    @Override
    public void close() {
        TX.pop(this);
        if (root != this) {
            return;
        }
        for (Connection conn : connections.values()) {
            try (Connection closing = conn) {
                if (rollback) {
                    closing.rollback();
                } else {
                    closing.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
