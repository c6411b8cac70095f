/*
 * Schedules release-version checks for one manager id. check() does nothing while a request is
 * running or checking is disabled. Otherwise it either posts a retry on the main loop, because the
 * last check was under 3 seconds ago or a flick hold is still open, or it starts a
 * GetReleaseVersionRequest and keeps its task in checkTask. cancel() stops the running request and
 * any pending 3-second retry, then disables checking. The constructor runs the first check at
 * once.
 */
package app.dispatch;

import android.os.SystemClock;
import app.binding.ParcelDecoder;
import app.core.BoundDispatcher;
import app.core.CallbackDispatcher;
import app.job.CancellableTask;
import app.job.FunctionArgTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.media.TimeParser;
import app.netcore.EngineBase;
import app.callback.PolicyTask;
import app.runtime.AppGlobals;

public final class DispatchManager {
  public final long managerId;
  /**
   * Running version request; while it is non-null, check() returns at once.
   */
  public PolicyTask checkTask;
  public boolean enabled;
  /**
   * Uptime of the last started check, or -1 before the first one and after cancel().
   */
  public long lastCheckTime;
  /**
   * Pending retry for a check that came too soon; at most one is posted at a time.
   */
  public FunctionArgTask delayTask;
  public long lastFlickTime;
  /**
   * Uptime when the current flick hold began, or -1 when no hold is open.
   */
  public long firstFlickTime;
  /**
   * Pending retry that ends the flick hold; it calls check() with flick false so the hold is not
   * applied again.
   */
  public FunctionArgTask flickTask;
  public FunctionTask dispatchTask;
  /** Uptime of the first failed check in a row, -1 while checks succeed. */
  public long errorSince = -1;
  /** Drops the version when checks keep failing; see invalid(). */
  public FunctionTask invalidTask;

  public DispatchManager(long managerId) {
    this.managerId = managerId;
    enabled = true;
    this.lastCheckTime = -1;
    this.lastFlickTime = -1;
    this.firstFlickTime = -1;
    check("init", false);
  }

  public final long getId() {
    return managerId;
  }

  /** Checks failed for 15 minutes in a row: this screen's version is dropped. */
  public final void invalid() {
    invalidTask = null;
    DispatchUtils.getInstance().invalidate(managerId);
  }

  public final void cancel() {
    CancellableTask task = checkTask;
    if (task != null) {
      task.cancel();
    }
    checkTask = null;
    enabled = false;
    lastCheckTime = -1;
    task = delayTask;
    if (task != null) {
      task.cancel();
    }
    delayTask = null;
  }

  public final void check(String reason, boolean flick) {
    if (checkTask == null && enabled) {
      long now = SystemClock.uptimeMillis();
      long delay = now - lastCheckTime;
      // Checks are at least 3 seconds apart; a too-early one is postponed.
      if (delay < 3000) {
        if (delayTask == null) {
          // Example: a check 1200 ms after the last one is retried 1800 ms later.
          long missingDelay = 3000 - delay;
          MessageLoop ml = AppGlobals.getMainScope();
          BoundDispatcher check = new BoundDispatcher(1, this, DispatchManager.class, "delayCheck",
              "delayCheck(Ljava/lang/String;)V", 0, 3);
          String tag = "delay-" + missingDelay + "-" + reason;
          FunctionArgTask token = new FunctionArgTask(check, tag);
          ml.postDelayed(token, missingDelay);
          delayTask = token;
        }
        return;
      }
      long id = managerId;
      // Flick-triggered checks are held back for up to 30 minutes plus a random offset.
      if (flick) {
        if (firstFlickTime == -1) {
          firstFlickTime = now;
        }
        // Example: if the hold began 10 minutes ago, the retry waits the remaining 20 minutes plus
        // 0 to 179 random seconds.
        if (now - firstFlickTime < 1800_000) {
          long originMs = SystemClock.uptimeMillis();
          // The random offset is seeded from the current uptime.
          int rand = kotlin.random.RandomKt.Random(originMs).nextInt(180);
          long flickWindow = 30 * 60 * 1000; // 30 min
          long elapsed = now - firstFlickTime;
          long delayTime = flickWindow - elapsed + rand * 1000;
          String message = "DispatchManager[" + id
              + "]~ ignore check by im-flick, left: " + TimeParser.format(delayTime);
          if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("dispatch", null, message, null);
          }
          // A later flick inside the same hold only logs the wait and posts nothing new.
          if (flickTask == null) {
            MessageLoop ml = AppGlobals.getMainScope();
            kotlin.jvm.functions.Function1<String, Object> task = flickTag -> {
              check(flickTag, false);
              return kotlin.Unit.INSTANCE;
            };
            String tag = "im-flick-delay-" + delayTime + "-" + reason;
            FunctionArgTask token = new FunctionArgTask(task, tag);
            ml.postDelayed(token, delayTime);
            flickTask = token;
          }
          return;
        }
      }
      // From here a real check starts, so the flick hold is reset and any pending flick retry is
      // cancelled.
      firstFlickTime = -1;
      CancellableTask task = flickTask;
      if (task != null) {
        task.cancel();
      }
      flickTask = null;
      // Checking stays disabled until enabled is set again, so no second request can start
      // meanwhile.
      enabled = false;
      lastCheckTime = now;
      GetReleaseVersionRequest request = new GetReleaseVersionRequest(id);
      CallbackDispatcher listener = new CallbackDispatcher(3, this);
      checkTask = EngineBase.startWithDefaults(request, listener, null, null, 6);
      // now is reused here to carry the manager id into the log line.
      now = managerId;
      String message = "DispatchManager[" + now + "]~ check[" + reason + "]...";
      if (ParcelDecoder.hasLogger()) {
        ParcelDecoder.logWarning("dispatch", null, message, null);
      }
    }
  }
}
