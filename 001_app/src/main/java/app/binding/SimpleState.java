/*
 * Argument holder with no slots, built by the kind-0 factory.
 */
package app.binding;

public final class SimpleState extends ParcelDecoder {
  public static final StateFactory FACTORY = new StateFactory(0);

  public SimpleState(int i) {
    super(i);
  }
}
