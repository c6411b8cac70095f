/*
 * Turns bridge events into check requests on the store, but only once the store is inited. Event 7
 * records the time, and event 5 requests an "im-online" check.
 */
package app.dispatch;

import android.os.SystemClock;
import app.bridge.BridgeListener;

public final class FlickListener extends BridgeListener {
  public final DispatchConfigStore owner;
  public long lastFlickTime;

  public FlickListener(DispatchConfigStore dispatchConfigStore) {
    this.owner = dispatchConfigStore;
    this.lastFlickTime = -1;
  }

  @Override
  public void onEvent(int event) {
    DispatchConfigStore owner = this.owner;
    if (owner.isInited()) {
      if (event == 5) {
        long last = SystemClock.uptimeMillis();
        // Example: event 7 at 5000 ms, then event 5 at 12000 ms gives a 7000 ms gap, so flick is
        // true; while lastFlickTime is -1, flick is false.
        if (last - this.lastFlickTime < 10000) {
          owner.requestCheck("im-online", true);
        } else {
          owner.requestCheck("im-online", false);
        }
      } else if (event == 7) {
        this.lastFlickTime = SystemClock.uptimeMillis();
      }
    }
  }
}
