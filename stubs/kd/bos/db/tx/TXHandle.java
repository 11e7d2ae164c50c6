// Stand-in for the platform class kd.bos.db.tx.TXHandle: one transaction scope, ended by close.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    final boolean inTx;

    final String[] written;

    TXHandle(boolean inTx, String[] written) {
        this.inTx = inTx;
        this.written = written;
    }

    /**
     * The stand-in keeps no undo log, so a rollback changes nothing.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
        TX.pop(this);
    }
}
