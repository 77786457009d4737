/*
 * Stand-in for the host platform: a transaction scope. While one is open on a thread, every
 * database call of that thread uses one connection; the outermost scope commits on close unless
 * any scope called markRollback(), then it rolls back.
 */
package kd.bos.db.tx;

import kd.bos.db.Store;

public class TXHandle implements AutoCloseable {

    private boolean closed;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.end();
        }
    }
}
