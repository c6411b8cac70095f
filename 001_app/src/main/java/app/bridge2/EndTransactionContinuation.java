/*
 * Holds saved state for Schedule.endTransaction; i stores the delivered value, sets the top bit of
 * state and re-enters endTransaction with false and this object.
 */
package app.bridge2;

public final class EndTransactionContinuation extends E1.c_2{
  public boolean inTransaction;
  public Object value;
  public int state;
  public Schedule database;
  public TransactionState transaction;
  public final Schedule owner;

  public EndTransactionContinuation(final Schedule host, final E1.c_2 stackStep) {
    super(stackStep);
    owner = host;
  }

  public final Object i(final Object value) {
    this.value = value;
    state |= Integer.MIN_VALUE;
    return owner.endTransaction(false, this);
  }
}
