/*
 * Argument holder with two untyped slots, first and second, built by the kind-2 factory.
 */
package app.binding;

public final class PairState extends ParcelDecoder {
  public static final StateFactory FACTORY = new StateFactory(2);
  public Object first;
  public Object second;

  public PairState(int i) {
    super(i);
  }
}
