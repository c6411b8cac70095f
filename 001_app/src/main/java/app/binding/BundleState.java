/*
 * Argument holder with three named slots (title, count, label), built by the kind-4 factory.
 */
package app.binding;

public final class BundleState extends ParcelDecoder {
  public static final StateFactory FACTORY = new StateFactory(4);

  public String title;

  public Integer count;

  public String label;

  public BundleState(int i) {
    super(i);
  }
}
