/*
 * Base for receiving a package delete result. Each instance owns a PackageDeleteObserverStub that
 * posts results to a MessageLoop, either the one current at construction or one the caller gives.
 */
package adb;

import app.job.MessageLoop;
import app.pkg2.FileLogAction;

public class PackageDeleteObserver {
    public static final FileLogAction onUserActionRequiredMethod = new FileLogAction(PackageDeleteObserver.class, "onUserActionRequired", 5);
    public static final ArgumentMatcher onPackageDeletedMethod = new ArgumentMatcher(PackageDeleteObserver.class, "onPackageDeleted", 1);
    public final PackageDeleteObserverStub stub;

    public PackageDeleteObserver() {
        this.stub = new PackageDeleteObserverStub(this, MessageLoop.current());
    }

    public PackageDeleteObserver(MessageLoop handler) {
        this.stub = new PackageDeleteObserverStub(this, handler);
    }

    /**
     * The default is empty; the stub calls it directly, with returnCode first, only when it has no
     * loop.
     */
    public void onPackageDeleteResult(int returnCode, String packageName, String log) {
    }
}
