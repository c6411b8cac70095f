package app.cache;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.profileinstaller.ProfileInstaller;

public final class InitTask implements Runnable {

    public final Context context;

    // 0 reposts this task onto a single background thread, anything else does the work.
    public final int kind;

    public InitTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // Core size 0, max 1 and an unbounded queue give at most one worker thread. A zero
            // keep-alive lets it exit as soon as the queue is empty.
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            tpe.execute(new InitTask(context, 1));
        } else {
            // Initialization runs synchronously on this background thread; the library's
            // one-argument form runs its tasks inline and reports to no callback.
            ProfileInstaller.writeProfile(context);
        }
    }
}
