/*
 * Task that, when executed, passes one DispatchVersion to every VersionCallback in the owning
 * store's listener list. It walks the list with the SnapshotIterator returned by
 * StringFormat.iterate.
 */
package app.dispatch;

import app.job.CancellableTask;
import ashy.earl.common.util.SnapshotIterator;
import ashy.earl.common.util.ListenerList;
import app.util.StringFormat;
import com.dorsazo.data.DispatchVersion;

public final class VersionNotifier extends CancellableTask {
  /**
   * Compared with the store's screenId when the task runs.
   */
  public final long timestamp;
  public final DispatchConfigStore owner;
  public final DispatchVersion version;

  public VersionNotifier(long timestamp, DispatchConfigStore owner, DispatchVersion version) {
    this.timestamp = timestamp;
    this.owner = owner;
    this.version = version;
  }

  @Override
  public final void execute() {
    DispatchConfigStore owner = this.owner;
    // screenId is read when the task runs, so a change after the task was built takes the
    // per-screen branch.
    long last = owner.screenId;
    long timestamp = this.timestamp;
    ListenerList listeners = owner.callbacks;
    DispatchVersion version = this.version;
    // If the stamp still matches the store's screenId, listeners get a plain change. Otherwise
    // they get a per-screen notice keyed by version.screenId.
    if (timestamp == last) {
      // Each listener is cast to VersionCallback, so every entry in the list must implement it.
      SnapshotIterator it = StringFormat.iterate(listeners, listeners);
      while (it.hasNext()) {
        ((VersionCallback) it.next()).onVersionsChanged(version);
      }
    } else {
      SnapshotIterator it = StringFormat.iterate(listeners, listeners);
      while (it.hasNext()) {
        ((VersionCallback) it.next()).notifyCallbacksWithVersion(version.screenId, version);
      }
    }
  }
}
