package app.util;

import android.graphics.Typeface;
import android.view.View;

import app.coroutine.CoroutineLog;
import app.core2.CmdAdapter;
import app.util4.Schedule;

import app.dispatch.Dispatcher;
import app.dispatch.ResultUtils;

import app.worker.TaskQueue;

import app.filter.PacketMatcher;

import app.packet.PacketData;

import app.profile.install.PacketSubscriber;
import app.profile.install.SubscriberRegistry;

/**
 * Runnable whose kind picks the action. The payload can change: kind 3 stores the next queued task
 * in it.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public Object payload;
    public final Object owner;

    public DelayedTask(int kind, Object payload, Object owner) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Schedule schedule = (Schedule) ((CmdAdapter) this.payload).target;
                if (schedule != null) {
                    schedule.applyTypeface((Typeface) this.owner);
                }
                return;
            case 1:
                ((ValueHandler) this.payload).handle(this.owner);
                return;
            case 2:
                // A subscriber with no filter gets every packet; otherwise the filter must accept
                // it.
                for (Object subscriber : ((SubscriberRegistry) this.owner).holder.subscribers.values()) {
                    PacketData packet = (PacketData) this.payload;
                    PacketMatcher filter = ((PacketSubscriber) subscriber).filter;
                    if (filter == null || filter.accepts(packet)) {
                        ((PacketSubscriber) subscriber).processor.processPacket(packet);
                    }
                }
                return;
            case 3:
                int fairness = 0;
                TaskQueue queue;
                Dispatcher dispatcher;
                // Runs queued tasks in a row on this thread. A failing task is logged and the loop
                // goes on, so one exception does not stop the queue.
                while (true) {
                    try {
                        ((Runnable) this.payload).run();
                    } catch (Throwable e) {
                        ResultUtils.handleException(CoroutineLog.tag, e);
                    }
                    queue = (TaskQueue) this.owner;
                    Runnable next = queue.nextTask();
                    if (next == null) {
                        return;
                    }
                    this.payload = next;
                    // The counter is never reset, so after 16 tasks the dispatcher is asked before
                    // each further task.
                    if (++fairness < 16) {
                        continue;
                    }
                    // after 16 tasks in a row, yield back to the dispatcher if it wants the thread
                    dispatcher = queue.dispatcher;
                    if (dispatcher.needsDispatch()) {
                        break;
                    }
                }
                // Hands this runnable back with the next task already in payload, so that task
                // runs on the next dispatch and is not lost.
                dispatcher.dispatch(queue, this);
                return;
            default:
                // appcompat's ActionMenuPresenter.OpenOverflowRunnable copy, built nowhere: left out.
                return;
        }
    }

    /**
     * Same fields as the other constructor in a different order; the boolean is ignored.
     */
    public DelayedTask(Object owner, Object payload, int kind, boolean unused) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }
}
