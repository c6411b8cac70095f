/*
 * Carries saved state for Schedule.beginTransaction, which i re-enters with this object after
 * storing the delivered result.
 */
package app.bridge2;

import androidx.room.N_2;

public final class BeginTransactionContinuation extends E1.c_2 {
  public Object value;
  public int state;
  public Schedule database;
  public TransactionState transaction;
  public N_2 resultHolder;
  public final Schedule owner;

  public BeginTransactionContinuation(final Schedule host, final E1.c_2 continuation) {
    super(continuation);
    owner = host;
  }

  public final Object i(final Object result) {
    this.value = result;
    // Sets the sign bit of state before re-entering; the lower bits stay unchanged.
    state |= Integer.MIN_VALUE;
    return owner.beginTransaction(null, this);
  }
}
