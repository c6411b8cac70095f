package internal;

import java.util.Locale;

/**
 * A Runnable that names its thread while it runs (the OkHttp 3 helper of the same name, which
 * OkHttp 4 no longer ships): the name is String.format(format, args).
 */
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        this.name = String.format(Locale.US, format, args);
    }

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void execute();
}
