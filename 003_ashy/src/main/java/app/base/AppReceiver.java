/*
 * Receives broadcasts and walks the listeners registered in AppGlobals.eventBus through a
 * SnapshotIterator.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ashy.earl.common.util.ListenerList;
import ashy.earl.common.util.SnapshotIterator;

public final class AppReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        ListenerList listeners = AppGlobals.eventBus;
        SnapshotIterator iterator = new SnapshotIterator(listeners);

        // An empty bus makes onReceive return with no effect; only a non-empty one goes past this
        // check.
        if (iterator.hasNext()) {
            iterator.next();
            // a registered entry cannot be cast to the receiver's listener type
            throw new ClassCastException();
        }
    }
}
