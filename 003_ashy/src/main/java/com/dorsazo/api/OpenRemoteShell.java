/*
 * Process-wide singleton that routes shell commands by name to registered CmdHandlers, runs each
 * one on a fixed thread pool, and forwards every result to the current ShellDispatcher. init must
 * run first, because registerHandler refuses to work before it. Since dispatchCommand ignores
 * unknown names, it reaches the executor only after init. The shell also tracks LongRunningActions
 * and caps them at threadCount - 1, so one worker stays free for short commands. The handler
 * tables and the action list are guarded by this object's monitor.
 */
package com.dorsazo.api;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenRemoteShell {
    //<editor-fold desc="====INSTANCE====">
    private static final OpenRemoteShell INSTANCE = new OpenRemoteShell();
    public static OpenRemoteShell get() { return INSTANCE; }
    private OpenRemoteShell() {}
    //</editor-fold>

    //<editor-fold desc="====INIT====">
    private DebugApi mDebugApi;
    private ShellDispatcher mDispatcher;
    /**
     * One-time setup; a second call throws. A threadCount below 2 also throws, since the
     * long-action cap of threadCount - 1 must leave at least one thread over.
     */
    public void init(DebugApi debugApi, int threadCount) {
        if (mDebugApi != null) {
            throw new IllegalStateException("Already initialized");
        }
        if (threadCount < 2) {
            throw new IllegalArgumentException("threadCount must >= 2");
        }
        mDebugApi = debugApi;
        mThreadCount = threadCount;
        mExecutor = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Handlers registered before a dispatcher is set are never announced to it. Readers copy
     * mDispatcher into a local before using it.
     */
    public void setDispatcher(ShellDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }
    //</editor-fold>

    public void dispatchCommand(String consoleId, String cmd, String[] params) {
        final CmdHandler handler;
        synchronized (this) {
            handler = mHandlerMap.get(cmd);
        }
        if (handler == null) {
            return ;
        }
        final CmdHandler.RunContext ctx = new CmdHandler.RunContext(cmd, consoleId, new CmdHandler.ResultCallback() {
            @Override
            public void onResult(String consoleId, String sessionId, boolean isError, String rst, DebugApi.Data data) {
                postResult(consoleId, sessionId, isError, rst, data);
            }
        });
        mExecutor.execute(()->{
            try {
                handler.handleCmdInner(ctx, new CmdHandler.Params(params));
            } catch (Throwable e) {
                ctx.postError("Command failed: " + e.getMessage());
            }
        });
    }

    private static final String TAG = "OpenRemoteShell";

    private int mThreadCount;
    private final ArrayList<CmdHandler> mHandlers = new ArrayList<>();
    private final HashMap<String, CmdHandler> mHandlerMap = new HashMap<>();
    /**
     * Returns a copy, so callers can iterate while others register.
     */
    synchronized public List<CmdHandler> getHandlers() { return new ArrayList<>(mHandlers); }
    /**
     * Equal handlers are skipped. A second handler with the same cmd replaces the first in the map
     * and so receives its dispatches, while both stay in the list.
     */
    synchronized public void registerHandler(CmdHandler handler) {
        if (mDebugApi == null) {
            throw new IllegalStateException("You must init first: OpenRemoteShell.init()");
        }
        if (mHandlers.contains(handler)) {
            return; // already
        }
        mHandlers.add(handler);
        mHandlerMap.put(handler.cmdInfo.cmd, handler);
        final ShellDispatcher dispatcher = mDispatcher;
        if (dispatcher != null) {
            dispatcher.onHandlerRegistered(handler.cmdInfo);
        }
    }

    private ExecutorService mExecutor;
    private final ArrayList<CmdHandler.LongRunningAction> mLongRunningActions = new ArrayList<>();
    /**
     * Works on a snapshot, so each abort and its onAbort hook run outside this lock. which -1
     * aborts all and returns the snapshot size, counting actions already aborted, whose
     * AbortException is swallowed. An out-of-range index returns 0 with no message. With three
     * actions, which 1 posts "Abort action[1]: " plus its info and returns 1.
     */
    public int abortLongAction(CmdHandler.RunContext ctx, int which, String reason) {
        ArrayList<CmdHandler.LongRunningAction> actions;
        synchronized (this) {
            actions = new ArrayList<>(mLongRunningActions);
        }
        if (which == -1) {
            ctx.postRst("Abort all actions...");
            for (CmdHandler.LongRunningAction action : actions) {
                try {
                    action.abort(reason);
                } catch (CmdHandler.AbortException e) {
                }
            }
            return actions.size();
        }
        if (which < 0 || which >= actions.size()) {
            return 0;
        }
        ctx.postRst("Abort action[" + which +"]: " + actions.get(which).info);
        try {
            actions.get(which).abort(reason);
        } catch (CmdHandler.AbortException e) {
        }
        return 1;
    }

    /**
     * Formats milliseconds as hh:mm:ss.mmm: 3723456 gives h 1, m 2, r 3, s 456, so "01:02:03.456".
     * Beyond 99 hours the hour field widens.
     */
    private static String uptimeToString(long uptime) {
        long h = uptime / 3600000L;
        long m = (uptime % 3600000L) / 60000L;
        long r = (uptime % 60000L) / 1000L;
        long s = uptime % 1000L;
        return String.format(Locale.CHINA, "%02d:%02d:%02d.%03d", h, m, r, s);
    }

    /**
     * The caller must hold this object's lock. The num column is the index abortLongAction
     * accepts, though the list may change between listing and abort.
     */
    private void appendAbortHelpInfoLocked(StringBuilder sb) {
        final long now = SystemClock.uptimeMillis();
        sb.append("abort <all/action-num>\n");
        if (mLongRunningActions.isEmpty()) {
            sb.append("  No action running");
        } else {
            sb.append(" num|   uptime   |info\n");
            for (int i = 0; i < mLongRunningActions.size(); i++) {
                final CmdHandler.LongRunningAction action = mLongRunningActions.get(i);
                final String uptimeStr = uptimeToString(now - action.createUpTime);
                sb.append(String.format(Locale.CHINA, "  %02d|%s|%s\n", i, uptimeStr, action.info));
            }
        }
    }
    synchronized public void appendAbortHelpInfo(StringBuilder sb) {
        appendAbortHelpInfoLocked(sb);
    }

    /**
     * Must be called when an action finishes, or the action keeps holding one of the threadCount -
     * 1 slots. Removing an unknown action does nothing.
     */
    public void longActionEnded(CmdHandler.LongRunningAction action) {
        synchronized (this) {
            mLongRunningActions.remove(action);
        }
    }

    /**
     * Returns null when the action is admitted or already listed, otherwise a message listing the
     * running actions. With threadCount 4, three actions are admitted and a fourth is refused.
     */
    public String tryStartLongAction(CmdHandler.LongRunningAction action) {
        synchronized (this) {
            if (mLongRunningActions.contains(action)) {
                return null;
            }
            // ensure at least one thread for not long-action command.
            if (mLongRunningActions.size() >= mThreadCount - 1) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Too many action running, you need abort or wait other finish:\n");
                appendAbortHelpInfoLocked(sb);
                return sb.toString();
            }
            mLongRunningActions.add(action);
            return null;
        }
    }

    /**
     * With no dispatcher set, the result is discarded.
     */
    public void postResult(String consoleId, String sessionId, boolean isError, String rst, DebugApi.Data data) {
        final ShellDispatcher dispatcher = mDispatcher;
        if (dispatcher != null) {
            dispatcher.onShellResult(consoleId, sessionId, isError, rst, data);
        }
    }

    /**
     * Called from whichever thread registers a handler or posts a result, including pool threads
     * running commands.
     */
    public interface ShellDispatcher {
        /**
         * @param info the command registered
         */
        void onHandlerRegistered(DebugApi.CmdInfo info);

        void onShellResult(String consoleId, String sessionId, boolean isError, String rst, DebugApi.Data data);
    }
}
