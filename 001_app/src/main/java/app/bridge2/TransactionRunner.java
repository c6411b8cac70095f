/*
 * Closeable runner that takes a boolean flag, a block and a continuation.
 */
package app.bridge2;

public abstract interface TransactionRunner
  extends AutoCloseable {
	Object runInTransaction(final boolean txn, M1.p_2 block, final C1.d_2 continuation);
}
