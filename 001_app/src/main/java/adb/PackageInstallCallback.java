/*
 * Binding that, when applied, calls onInstallResult on the target PackageInstallObserver with the
 * count, title and label fields of the BundleState it is given, then returns null.
 */
package adb;

import app.binding.BaseBinding;
import app.binding.BundleState;
import app.binding.ParcelDecoder;

public final class PackageInstallCallback extends BaseBinding {
    public PackageInstallCallback(Class<?> clazz, String name) {
        super(clazz, name);
    }

    @Override
    public final Object apply(Object obj, ParcelDecoder decoder) {
        PackageInstallObserver callback = (PackageInstallObserver) obj;
        BundleState bundle = (BundleState) decoder;
        callback.onInstallResult(bundle.count, bundle.title, bundle.label);
        return null;
    }
}
