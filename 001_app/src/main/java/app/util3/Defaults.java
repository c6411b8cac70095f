package app.util3;

import C1.d_2;
import E2.b_2;

public abstract class Defaults {
  public static final d_2[] EMPTY_ARRAY;
  public static final b_2 NULL_VALUE;

  static {
    // One shared zero-length array avoids allocating a new one on each use.
    EMPTY_ARRAY = new d_2[0];
    NULL_VALUE = new b_2("NULL", 1);
  }
}
