package app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;

import com.dorsazo.server.util.DorsazoVideoView;

import app.core2.CmdAdapter;
import app.job.LoopHost;
import app.job.MessageLoop;
import app.drawable.state.StateDrawable;
import app.logging.TaskExecutor;
import app.media.VideoSurfaceCallback;

import java.lang.reflect.Field;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Object adapterTarget = ((CmdAdapter)target).target;
                break;
            case 1:
                // kinds 1, 2 and 5 (copies of androidx AutoScrollHelper's scroll runnable, the vivo VMS id
                // SDK's counter upload and a widget's highlight reset) are built nowhere: left out.
                break;
            case 2:
                break;
            case 3:
                ((MessageLoop)target).attachToThread();
                break;
            case 4:
                StateDrawable stateDrawable = (StateDrawable) target;
                // Marks the drawable active, then asks it to redraw.
                stateDrawable.setActive(true);
                stateDrawable.invalidateSelf();
                break;
            case 5:
                break;
            case 6:
                // Dismisses the toolbar's overflow and submenu popups (through its menu view's
                // presenter, when there is one).
                ((Toolbar) target).dismissPopupMenus();
                break;
            case 7:
                Activity activity = (Activity) target;
                activity.finish();
                break;
            case 8:
                TaskExecutor taskExecutor = (TaskExecutor)target;
                // Runs at most one queued runnable per call.
                if (!taskExecutor.taskQueue.isEmpty()) {
                    taskExecutor.executor.execute((Runnable) taskExecutor.taskQueue.poll());
                }
                break;
            default:
                DorsazoVideoView videoView = ((VideoSurfaceCallback) target).videoView;
                int defaultPos = DorsazoVideoView.DEFAULT_POS;
                videoView.openVideo();
        }
    }

    public ActionRunnable(CmdAdapter adapter, int ignored) {
        this.kind = 0;
        this.target = adapter;
    }

    /**
     * The host is not stored; only the loop is attached when this runs.
     */
    public ActionRunnable(LoopHost host, MessageLoop loop) {
        this.kind = 3;
        this.target = loop;
    }

}
