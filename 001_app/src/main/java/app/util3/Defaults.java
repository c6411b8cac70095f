/*
 * Static constants shared by subclasses: an empty Continuation array and a Symbol named NULL.
 */
package app.util3;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.internal.Symbol;

public abstract class Defaults {
  public static final Continuation[] EMPTY_ARRAY;
  public static final Symbol NULL_VALUE;

  static {
    EMPTY_ARRAY = new Continuation[0];
    NULL_VALUE = new Symbol("NULL");
  }
}
