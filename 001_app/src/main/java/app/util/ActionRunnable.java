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

import app.util4.HighlightView;
import app.parcel.ScrollRunnable;
import app.parcel.ScrollState;
import app.core2.CmdAdapter;
import app.job.LoopHost;
import app.job.MessageLoop;
import app.drawable.state.StateDrawable;
import app.profile.install.MultiDispatcher;
import app.logging.TaskExecutor;
import app.media.VideoSurfaceCallback;
import vms.IdentifierClient;
import app.compat.ReflectionCache;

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
                ScrollRunnable scroll = (ScrollRunnable)target;
                if (!scroll.running) {
                    return;
                }

                ScrollState scrollState = scroll.scroller;
                // The first run sets the start time and sets the deadline to -1, meaning no
                // deadline, until something else sets a positive one.
                if (scroll.firstRun) {
                    scroll.firstRun = false;
                    scrollState.startTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    scrollState.deadlineMillis = -1L;
                    scrollState.lastTimeMillis = scrollState.startTimeMillis;
                    scrollState.velocityScale = 0.5F;
                }

                // Stops once a positive deadline plus the grace time has passed, or once there is
                // nothing left to scroll. Clearing running ends the frame loop.
                if ((scrollState.deadlineMillis > 0L && AnimationUtils.currentAnimationTimeMillis() > scrollState.deadlineMillis + scrollState.graceMillis) || !scroll.hasMore()) {
                    scroll.running = false;
                    return;
                }

                View view = scroll.view;
                // A cancel event is sent once, so the view drops any touch in progress before the
                // scrolling starts.
                if (scroll.needsCancel) {
                    scroll.needsCancel = false;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // action 3 is ACTION_CANCEL
                    MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (scrollState.lastTimeMillis == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                } else {
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    float value = scrollState.interpolate(now);
                    long elapsed = now - scrollState.lastTimeMillis;
                    scrollState.lastTimeMillis = now;
                    // -4v² + 4v equals 4v(1 - v): 0 at v = 0 and v = 1, at most 1 at v = 0.5. For
                    // example, 16 ms elapsed at v = 0.5 gives 16 × distanceScale pixels.
                    scroll.listView.scrollListBy((int) (((float) elapsed * (value * -4.0F * value + 4.0F * value)) * scrollState.distanceScale));
                    Field field = ReflectionCache.delegateField;
                    // Runs again on the next animation frame until running is cleared.
                    view.postOnAnimation(this);
                }
                break;
            case 2:
                // Uploads only when the summed counters are positive.
                if (IdentifierClient.oaidFirst + IdentifierClient.oaidSecond + IdentifierClient.oaidThird + IdentifierClient.vaidFourth + IdentifierClient.vaidFirst + IdentifierClient.vaidSecond + IdentifierClient.vaidThird + IdentifierClient.vaidFourth + IdentifierClient.aaidFirst + IdentifierClient.aaidSecond + IdentifierClient.aaidThird + IdentifierClient.aaidFourth > 0) {
                    ContentValues values = new ContentValues();
                    values.put("oaid", IdentifierClient.buildIdString((IdentifierClient) target, IdentifierClient.oaidFirst, IdentifierClient.oaidSecond, IdentifierClient.oaidThird, IdentifierClient.oaidFourth));
                    values.put("vaid", IdentifierClient.buildIdString((IdentifierClient) target, IdentifierClient.vaidFirst, IdentifierClient.vaidSecond, IdentifierClient.vaidThird, IdentifierClient.vaidFourth));
                    values.put("aaid", IdentifierClient.buildIdString((IdentifierClient) target, IdentifierClient.aaidFirst, IdentifierClient.aaidSecond, IdentifierClient.aaidThird, IdentifierClient.aaidFourth));
                    // bulkInsert takes an array, so the single row is wrapped.
                    ContentValues[] valuesArray = new ContentValues[]{values};
                    MultiDispatcher dispatcher = IdentifierClient.dispatcher;

                    Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/STATISTICS_vivo");
                    if (uri != null) {
                        try {
                            // A failed insert is logged and not retried.
                            Log.d("VMS_SDK_DB", "insert:" + ((Context)dispatcher.delegate).getContentResolver().bulkInsert(uri, valuesArray));
                        } catch (Exception e) {
                            Log.e("VMS_SDK_DB", "return insert is error");
                        }
                    }

                    // Counters are reset whether or not the insert worked, so these counts are not
                    // sent again.
                    IdentifierClient.oaidFirst = 0;
                    IdentifierClient.oaidSecond = 0;
                    IdentifierClient.oaidThird = 0;
                    IdentifierClient.oaidFourth = 0;
                    IdentifierClient.vaidFirst = 0;
                    IdentifierClient.vaidSecond = 0;
                    IdentifierClient.vaidThird = 0;
                    IdentifierClient.vaidFourth = 0;
                    IdentifierClient.aaidFirst = 0;
                    IdentifierClient.aaidSecond = 0;
                    IdentifierClient.aaidThird = 0;
                    IdentifierClient.aaidFourth = 0;
                }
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
                HighlightView highlightView = (HighlightView) target;
                // Clears the highlight before the drawable state refresh, so the refresh no longer
                // draws it.
                highlightView.highlight = null;
                highlightView.drawableStateChanged();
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
