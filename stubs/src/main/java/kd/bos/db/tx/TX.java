/*
 * Stand-in for the host platform: opens a transaction scope on the current thread.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Joins the thread's open transaction, or starts one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
