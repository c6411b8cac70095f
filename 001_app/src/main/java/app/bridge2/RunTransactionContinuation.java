/*
 * Saved state for Schedule.runTransaction; i records the delivered result, sets the top bit of
 * state and calls runTransaction again with null arguments and itself.
 */
package app.bridge2;

public final class RunTransactionContinuation extends E1.c_2 {

  public Object value;
  public int state;
  public int stage;
  public Object first;
  public Object second;
  public final Schedule owner;

   public RunTransactionContinuation(final Schedule host, final E1.c_2 continuation) {
    super(continuation);
    owner = host;
  }

  public final Object i(final Object result) {
    this.value = result;
    this.state |= Integer.MIN_VALUE;
    return owner.runTransaction(
      null,
      null,
      this
    );
  }

}
