package app.core;

import app.pkg2.EventListener;

/**
 * Forwards connection events to its ShellVersionWaiter owner.
 */
public final class AssetsShellListener implements EventListener {
    public final ShellVersionWaiter owner;

    public AssetsShellListener(ShellVersionWaiter owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(int state) {
        // Only state 3 triggers a recheck, logged as "connected". All other states are ignored.
        if (state == 3) {
            ShellVersionWaiter.recheckVersion(this.owner, "connected");
        }
    }
}
