package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;

/**
 * Wakes its watchers on the broadcasts their mask names: bit 1 the minute tick, bit 4 a network
 * change. One ticker per process, registered on first use.
 */
public final class Ticker {
    public static final int TIME_TICK = 1;
    public static final int NETWORK = 4;

    /** What woke the watchers. */
    public static final class Tick {
        public final int type;

        Tick(int type) {
            this.type = type;
        }
    }

    public abstract static class Watcher {
        final int mask;

        protected Watcher(int mask) {
            this.mask = mask;
        }

        protected abstract void onTick(Tick tick);
    }

    private static Ticker instance;
    private final ArrayList<Watcher> watchers = new ArrayList<>();

    private Ticker(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                dispatch(new Tick(Intent.ACTION_TIME_TICK.equals(intent.getAction()) ? TIME_TICK : NETWORK));
            }
        }, filter);
    }

    public static synchronized Ticker forContext(Context context) {
        if (instance == null) {
            instance = new Ticker(context);
        }
        return instance;
    }

    public synchronized void register(Watcher watcher) {
        watchers.add(watcher);
    }

    void dispatch(Tick tick) {
        ArrayList<Watcher> copy;
        synchronized (this) {
            copy = new ArrayList<>(watchers);
        }
        for (Watcher w : copy) {
            if ((w.mask & tick.type) != 0) {
                w.onTick(tick);
            }
        }
    }
}
