/*
 * Argument holder with three untyped slots, filled by QuadBinding from its last three arguments.
 */
package app.binding;

public final class TripleState extends ParcelDecoder {
  public static final StateFactory FACTORY = new StateFactory(3);
  public Object first;
  public Object second;
  public Object third;

  public TripleState(int i) {
    super(i);
  }
}
