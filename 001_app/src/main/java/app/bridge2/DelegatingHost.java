/*
 * Forwards getCallback and b to a wrapped Schedule or ConnectionHolder, choosing the target by
 * kind so one class serves both.
 */
package app.bridge2;

import androidx.sqlite.SQLiteConnection;
import kotlin.jvm.functions.Function1;
import storage.ConnectionHolder;

public final class DelegatingHost
  implements TransactionHost, androidx.room.u_2{

  public final int kind;
  public final Object target;

  public DelegatingHost(final int kind, final Object value){
    this.kind = kind;
    this.target = value;
  }

  @Override
  public final SQLiteConnection getCallback(){
    // Kind 0 casts target to Schedule and any other kind casts it to ConnectionHolder, so a
    // mismatched pair throws ClassCastException.
    switch(kind){
      case 0:
        return ((Schedule) target).callback;
      default:
        return ((ConnectionHolder) target).callback;
    }
  }

  @Override
  public final Object b(final String exception, final Function1 function, final E1.c_2 continuation) {
    switch(kind){
      case 0:
        return ((Schedule) target).b(exception, function, continuation);
      default:
        return ((ConnectionHolder) target).b(exception, function, continuation);
    }
  }
}
