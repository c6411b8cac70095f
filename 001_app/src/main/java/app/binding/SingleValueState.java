/*
 * Argument holder with one untyped slot, built by the kind-1 factory.
 */
package app.binding;

public final class SingleValueState extends ParcelDecoder {
  public static final StateFactory FACTORY = new StateFactory(1);
  public Object value;

  public SingleValueState(int i) {
    super(i);
  }
}
