package app.runtime;

import android.os.Looper;

import java.util.ArrayList;

/**
 * Base of the server's modules. A module is started once, through initAfter (or start), which
 * runs init as soon as every module it depends on is inited; the module calls markInited once its
 * own state is loaded, which in turn lets the modules waiting on it start. Callers check isInited
 * before relying on that state.
 */
public abstract class BaseModule {
    private volatile boolean inited;
    private boolean initRequested;
    private boolean initStarted;
    private BaseModule[] dependencies = new BaseModule[0];
    /** Modules whose initAfter named this one and that have not started yet. */
    private final ArrayList<BaseModule> waiters = new ArrayList<>();
    /** Run once this module is inited. */
    private final ArrayList<Runnable> initListeners = new ArrayList<>();

    /**
     * Loads the module. Modules override this; the default has nothing to load, so it marks the
     * module inited at once.
     */
    public void init() {
        markInited();
    }

    /**
     * Starts the module with no dependencies. Modules with their own start override it.
     */
    public void start() {
        initAfter();
    }

    /**
     * Runs init once every module in dependencies is inited: at once when they already are, else
     * when the last of them calls markInited. Only the first call counts. init runs on the main
     * thread.
     */
    public final void initAfter(BaseModule... dependencies) {
        synchronized (this) {
            if (initRequested) {
                return;
            }
            initRequested = true;
            this.dependencies = dependencies != null ? dependencies : new BaseModule[0];
        }
        // A module named among its own dependencies (one object under two names, e.g. the device
        // manager and the net core manager) is skipped: it cannot wait for itself.
        ArrayList<BaseModule> others = new ArrayList<>();
        for (BaseModule dependency : this.dependencies) {
            if (dependency != null && dependency != this) {
                others.add(dependency);
            }
        }
        synchronized (this) {
            this.dependencies = others.toArray(new BaseModule[0]);
        }
        for (BaseModule dependency : this.dependencies) {
            dependency.addWaiter(this);
        }
        startIfReady();
    }

    public void markInited() {
        ArrayList<BaseModule> ready;
        ArrayList<Runnable> listeners;
        synchronized (this) {
            this.inited = true;
            ready = new ArrayList<>(waiters);
            waiters.clear();
            listeners = new ArrayList<>(initListeners);
            initListeners.clear();
        }
        for (BaseModule waiter : ready) {
            waiter.startIfReady();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /** Runs the listener at once when the module is inited, else when markInited runs. */
    public void addInitListener(Runnable listener) {
        synchronized (this) {
            if (!inited) {
                initListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    public boolean isInited() {
        return this.inited;
    }

    private void addWaiter(BaseModule waiter) {
        synchronized (this) {
            if (!inited) {
                waiters.add(waiter);
            }
        }
    }

    private void startIfReady() {
        BaseModule[] deps;
        synchronized (this) {
            if (initStarted) {
                return;
            }
            deps = this.dependencies;
        }
        for (BaseModule dependency : deps) {
            if (!dependency.isInited()) {
                return;
            }
        }
        synchronized (this) {
            if (initStarted) {
                return;
            }
            initStarted = true;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            init();
        } else {
            AppGlobals.getMainScope().execute(this::init);
        }
    }
}
