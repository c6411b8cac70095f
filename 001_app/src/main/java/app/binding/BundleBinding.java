/*
 * Wraps a PackageInstallCallback call with one receiver value and three extra arguments stored in
 * a BundleState from the kind-4 factory (title, count, label). Invoking it applies the callback to
 * the value and that state, and always returns null.
 */
package app.binding;

import adb.PackageInstallCallback;
import android.os.Bundle;

public final class BundleBinding extends Binding {
  public final PackageInstallCallback function;
  public final Object value;
  public final BundleState holder;

  public BundleBinding(PackageInstallCallback function, Object value, String value2, Integer value3,
                       String value4, Bundle extra) {
    super();
    BundleState state = (BundleState) BundleState.FACTORY.acquire();
    state.title = value2;
    state.count = value3;
    state.label = value4;
    this.function = function;
    this.value = value;
    this.holder = state;
  }

  @Override
  public final Object invokeBody() {
    BundleState state = this.holder;
    this.function.apply(this.value, state);
    return null;
  }
}
