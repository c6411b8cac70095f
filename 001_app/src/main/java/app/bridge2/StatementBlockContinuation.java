/*
 * Keeps the transaction, SQL text, callback and database across a call to Schedule.b; i stores the
 * delivered result, marks the top bit of state and re-enters b with itself.
 */
package app.bridge2;

import kotlin.jvm.functions.Function1;

public final class StatementBlockContinuation extends E1.c_2{

  public TransactionState transaction;
  public String sql;
  public int state;
  public Object value;
  public Schedule database;
  public Function1 callback;
  public final Schedule owner;

  public StatementBlockContinuation(final Schedule host, final E1.c_2 continuation) {
    super(continuation);
    owner = host;
  }

  public final Object i(final Object result){
    this.value = result;
    this.state |= Integer.MIN_VALUE;
    return owner.b(
      null,
      null, 
      this);
  }

}
