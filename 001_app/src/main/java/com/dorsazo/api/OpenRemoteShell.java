package com.dorsazo.api;

import android.os.SystemClock;

import app.util4.Helpers;
import monitor.CommandTask;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 远程 shell 命令调试器
 */
@Keep
public class OpenRemoteShell {
    private static final String TAG = "OpenRemoteShell";

    /**
     * Process-wide singleton. init() must run once before registerHandler or dispatchCommand.
     */
    private final static OpenRemoteShell INSTANCE = new OpenRemoteShell();

    private final ArrayList<CmdHandler> mHandlers = new ArrayList<>();
    /**
     * Keyed by command name. A second handler with the same cmd replaces the map entry, but both
     * stay in mHandlers.
     */
    private final HashMap<String, CmdHandler> mHandlerMap = new HashMap<>();
    private final ArrayList<CmdHandler.LongRunningAction> mLongRunningActions = new ArrayList<>();
    private DebugApi mDebugApi;
    private int mThreadCount;
    private ExecutorService mExecutor;
    private ShellDispatcher mDispatcher;

    private OpenRemoteShell() {}

    public static OpenRemoteShell get() {
        return INSTANCE;
    }

    public static void runHandlerCommand(CmdHandler handler, CmdHandler.RunContext ctx, String[] params) {
        executeHandler(handler,ctx, params);
    }

    @Keep
    public interface ShellDispatcher {
        void onHandlerRegistered(DebugApi.CmdInfo cmd);
        void onShellResult(String session, String msg,
                           boolean error, String extraMsg, DebugApi.Data extra);
    }

    public synchronized void registerHandler(CmdHandler handler) {
        if (mDebugApi == null) {
            throw new IllegalStateException("You must init first: OpenRemoteShell.init()");
        }
        // Registering the same handler again is a no-op, and the dispatcher is not notified twice.
        if (mHandlers.contains(handler)) {
            return;
        }
        mHandlers.add(handler);
        mHandlerMap.put(handler.cmdInfo.cmd, handler);
        // Read once into a local, so the null check and the call see the same dispatcher.
        ShellDispatcher dispatcher = mDispatcher;
        if (dispatcher != null) {
            dispatcher.onHandlerRegistered(handler.cmdInfo);
        }
    }

    /**
     * 3723004 ms gives "01:02:03.004". Hours are not wrapped at 24.
     */
    private static String uptimeToString(long ms) {
        long h = ms / 3600000L;
        long rest = ms % 3600000L;
        long m = rest / 60000L;
        rest = rest % 60000L;
        long s = rest / 1000L;
        rest = rest % 1000L;
        return String.format(Locale.CHINA, "%02d:%02d:%02d.%03d", h, m, s, rest);
    }

    /**
     * Caller must hold this object's monitor.
     */
    private void appendAbortHelpInfoLocked(StringBuilder out) {
        final long now = SystemClock.uptimeMillis();
        out.append("abort <all/action-num>\n");
        if (mLongRunningActions.isEmpty()) {
            out.append("  No action running");
        } else {
            out.append(" num|   uptime   |info\n");
            for (int i=0; i<mLongRunningActions.size(); ++i) {
                CmdHandler.LongRunningAction action = mLongRunningActions.get(i);
                String uptime = uptimeToString(now - action.createUpTime);
                // The printed num is the list position abortLongAction expects. It shifts when
                // earlier actions end.
                out.append(String.format(Locale.CHINA, "  %02d|%s|%s\n", i, uptime, action.info));
            }
        }
    }

    public synchronized void appendAbortHelpInfo(StringBuilder out) {
        appendAbortHelpInfoLocked(out);
    }

    /**
     * Works on a snapshot, and aborts run outside the lock. An index of -1 aborts all and returns
     * the snapshot size, counting already-aborted ones. An out-of-range index posts nothing and
     * returns 0.
     */
    public int abortLongAction(CmdHandler.RunContext ctx, int index, String abortBy) {
        final ArrayList<CmdHandler.LongRunningAction> actions;
        synchronized (this) {
            actions = new ArrayList<>(mLongRunningActions);
        }
        if (index == -1) {
            ctx.postRst("Abort all actions...");
            for (CmdHandler.LongRunningAction action : actions) {
                try {
                    action.abort(abortBy);
                } catch (CmdHandler.AbortException e) {
                }
            }
            return actions.size();
        }
        if (index >= 0 && index < actions.size()) {
            ctx.postRst(Helpers.buildIntString(index, "Abort action[", "]: ")
            .append(actions.get(index).info).toString());
            try {
                actions.get(index).abort(abortBy);
            } catch (CmdHandler.AbortException e) {
            }
            return 1;
        }
        return 0;
    }

    public synchronized String tryStartLongAction(CmdHandler.LongRunningAction action) {
        if (mLongRunningActions.contains(action)) {
            return null;
        }
        // Leaves one pool thread free for ordinary commands: with threadCount 4, at most 3 long
        // actions run. A null return means accepted or already running; any other value is the
        // refusal text.
        if (mLongRunningActions.size() >= (mThreadCount-1)) {
            StringBuilder out = new StringBuilder();
            out.append("Too many action running, you need abort or wait other finish:\n");
            appendAbortHelpInfoLocked(out);
            return out.toString();
        }
        mLongRunningActions.add(action);
        return null;
    }

    /**
     * Must be called when an action finishes or is aborted; otherwise its slot stays taken.
     */
    public synchronized void longActionEnded(CmdHandler.LongRunningAction action) {
        mLongRunningActions.remove(action);
    }

    public void dispatchCommand(String sessionId, String cmd, String[] params) {
        final CmdHandler handler;
        synchronized (this) {
            handler = mHandlerMap.get(cmd);
        }
        // Unknown commands are dropped with no reply to the session.
        if (handler == null) {
            return;
        }
        // The incoming sessionId becomes the context's consoleId, and the command name prefixes
        // RunContext.sessionId.
        CmdHandler.RunContext ctx = new CmdHandler.RunContext(cmd, sessionId, new ShellResultForwarder(this));
        // mExecutor exists only after init().
        mExecutor.execute(new CommandTask(handler, ctx, params, 6));
    }

    /**
     * Any Throwable from parsing or handling becomes an error result, so it never propagates to
     * the pool thread.
     */
    private static void executeHandler(CmdHandler handler, CmdHandler.RunContext ctx, String[] params) {
        try {
            CmdHandler.Params p = new CmdHandler.Params(params);
            handler.handleCmdInner(ctx, p);
        } catch (Throwable e) {
            ctx.postError("Command failed: " + e.getMessage());
        }
    }

    public void init(DebugApi api, int threadCount) {
        if (mDebugApi != null) {
            throw new IllegalStateException("Already initialized");
        }
        // Two threads are the minimum so tryStartLongAction still admits one long action.
        if (threadCount < 2) {
            throw new IllegalArgumentException("threadCount must >= 2");
        }
        mDebugApi = api;
        mThreadCount = threadCount;
        mExecutor = Executors.newFixedThreadPool(threadCount);
    }

    public void setDispatcher(ShellDispatcher dispatcher) {
        this.mDispatcher = dispatcher;
    }

    public synchronized List<CmdHandler> getHandlers() {
        return new ArrayList<>(mHandlers);
    }

    /**
     * Results are discarded while no dispatcher is set.
     */
    public void postResult(String sessionId, String msg,
                                   boolean error, String extraMsg, DebugApi.Data extra) {
        ShellDispatcher dispatcher = mDispatcher;
        if (dispatcher != null) {
            dispatcher.onShellResult(sessionId, msg, error, extraMsg, extra);
        }
    }
}
