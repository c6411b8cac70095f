package adb;

import app.binding.FunctionBinding;
import app.binding.ParcelDecoder;
import app.binding.TripleState;

/**
 * Observer callbacks bound with three arguments (QuadBinding) and run on the observer's loop.
 * Kind 1 (PackageDeleteObserver's onPackageDeleted): the TripleState holds the package name, the
 * result code (Integer) and the message, handed on as onPackageDeleteResult(code, package, msg).
 */
public final class ArgumentMatcher extends FunctionBinding {
    public final int kind;

    public ArgumentMatcher(Class owner, String name, int kind) {
        super(owner, name);
        this.kind = kind;
    }

    @Override
    public final Object apply(Object target, ParcelDecoder state) {
        switch (kind) {
            case 1: {
                PackageDeleteObserver self = (PackageDeleteObserver) target;
                TripleState args = (TripleState) state;
                self.onPackageDeleteResult((Integer) args.second, (String) args.first, (String) args.third);
                return null;
            }
            default:
                throw new IllegalStateException("ArgumentMatcher kind " + kind);
        }
    }
}
