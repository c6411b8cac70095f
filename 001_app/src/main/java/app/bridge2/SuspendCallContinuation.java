/*
 * Saved state for SuspendingTask.execute; i stores the delivered result, sets the top bit of state
 * and calls execute again with itself.
 */
package app.bridge2;

public final class SuspendCallContinuation extends E1.c_2 {
  public SuspendingTask caller;
  public Object result;
  public int state;
  public final SuspendingTask host;

  public SuspendCallContinuation(final SuspendingTask host, final E1.c_2 continuation) {
    super(continuation);
    this.host = host;
  }

  public final Object i(final Object result) {
    this.result = result;
    this.state |= Integer.MIN_VALUE;

    return host.execute(this);
  }
}
