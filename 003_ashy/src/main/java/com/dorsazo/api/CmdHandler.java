/*
 * Defines a shell command. CmdHandler carries the name and help text. Params splits raw arguments
 * into positional values, -key value pairs and --flags. RunContext sends text or file results back
 * through a ResultCallback, tagged with console and session ids. Callers enter through
 * handleCmdInner, which answers a lone --help itself and otherwise calls handleCmd.
 * LongRunningAction records a single abort and runs its onAbort hook.
 */
package com.dorsazo.api;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 命令执行接口
 *
 * 对于执行时间比较长的命令, 必须主动实现 {@link LongRunningAction}类, 否则可能
 * 由于线程被耗尽而导致无法继续接收命令。 如果是瞬时执行完成的命令, 实现{@link #handleCmd(RunContext, Params)}
 * 后直接调用{@link RunContext#postRst(String)}或{@link RunContext#postError(String)}即可。
 */
public abstract class CmdHandler {
    /**
     * Its cmd string is the key OpenRemoteShell uses to route dispatched commands to this handler.
     */
    public final DebugApi.CmdInfo cmdInfo;

    public CmdHandler(String cmd, String desc, String... paramsHelp) {
        cmdInfo = new DebugApi.CmdInfo(cmd, desc, paramsHelp);
    }

    /**
     * Writes "cmd: desc", or "cmd: <NO DESC>" when desc is null or empty. A null sb gets a fresh
     * local builder whose text is then discarded, so pass a builder to keep the result.
     */
    public void getDesc(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(cmdInfo.cmd);
        sb.append(": ");
        if (cmdInfo.desc == null || cmdInfo.desc.isEmpty()) {
            sb.append("<NO DESC>");
        } else {
            sb.append(cmdInfo.desc);
        }
    }

    /**
     * 默认直接输出cmdInfo的信息
     */
    public String getHelp() {
        // Example: cmd "ls", desc "list" and help {"-p <path>"} give "ls: list\n-p <path>". A null
        // help array leaves only the description line.
        final StringBuilder sb = new StringBuilder();
        getDesc(sb);
        if (cmdInfo.help != null) {
            for (String help : cmdInfo.help) {
                sb.append('\n');
                sb.append(help);
            }
        }
        return sb.toString();
    }

    public final void handleCmdInner(RunContext ctx, Params params) throws RemoteException, IOException {
        // Help is intercepted only when --help is the sole argument. "--help" alone prints help,
        // while "--help -n 3" reaches handleCmd with the flag set. params must not be null.
        if (params.flags.contains("--help") && params.rawParams.length == 1) {
            postHelp(ctx);
            return;
        }
        handleCmd(ctx, params);
    }

    public void postHelp(RunContext ctx) {
        // Help goes out as a normal result, not as an error.
        ctx.postRst(getHelp());
    }

    /**
     * 实现此接口来执行命令。
     * 注意此接口可能会在任意线程上被调用。
     * @param ctx 执行上下文
     * @param params 命令参数
     */
    public abstract void handleCmd(RunContext ctx, Params params) throws RemoteException, IOException;

    /**
     * Binds one command run to its console and callback; every post from this context carries the
     * same consoleId and sessionId.
     */
    public static class RunContext {
        public final String sessionId;
        public final String consoleId;
        private final ResultCallback mCallback;
        public RunContext(String cmd, String consoleId, ResultCallback callback) {
            // Joins the command name with this object's hashCode, so runs of the same command such
            // as "ls" get ids like "ls#" plus the hash.
            this.sessionId = cmd + "#" + hashCode();
            this.consoleId = consoleId;
            mCallback = callback;
        }

        public void postError(String text) {
            // The four text overloads differ only in the isError flag and in whether a Data
            // payload goes along; mCallback must be non-null.
            mCallback.onResult(consoleId, sessionId, true, text, null);
        }
        public void postRst(String text) {
            mCallback.onResult(consoleId, sessionId, false, text, null);
        }
        public void postError(String text, DebugApi.Data data) {
            mCallback.onResult(consoleId, sessionId, true, text, data);
        }
        public void postRst(String text, DebugApi.Data data) {
            mCallback.onResult(consoleId, sessionId, false, text, data);
        }
        public void postError(String text, File file) {
            DebugApi.Data data = null;
            // A null or missing file, or a failed open, leaves data null, and the text still goes
            // out without an attachment. The descriptor is opened read-only and is not closed
            // here. The size is the byte length as a decimal string.
            if (file != null && file.exists()) {
                try {
                    final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    data = new DebugApi.Data(true, null, pfd, file.getName(),
                            String.valueOf(file.length()));
                } catch (FileNotFoundException ignored) {}
            }
            mCallback.onResult(consoleId, sessionId, true, text, data);
        }
        public void postRst(String text, File file) {
            DebugApi.Data data = null;
            // Same attachment rules as the file overload of postError, with isError false in both
            // the Data and the callback.
            if (file != null && file.exists()) {
                try {
                    final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    data = new DebugApi.Data(false, null, pfd, file.getName(),
                            String.valueOf(file.length()));
                } catch (FileNotFoundException ignored) {}
            }
            mCallback.onResult(consoleId, sessionId, false, text, data);
        }
    }

    /**
     * Tokens parse left to right: "--x" goes to flags, "-k" sets a pending key, and a plain token
     * fills that key or, with no key pending, joins args. For example,
     * {"a","-n","5","--v","b","-x"} gives args [a, b], -n=5 and flags {--v}, and the trailing -x
     * is dropped.
     */
    public static class Params {
        private final HashMap<String, String> mKvMap = new HashMap<>();
        /**
         * 参数列表
         */
        public final String[] rawParams;
        /**
         * 不带 - 前缀的参数
         */
        public final ArrayList<String> args = new ArrayList<>();
        /**
         * 以 -- 开头的参数标记
         */
        public final HashSet<String> flags = new HashSet<>();
        public Params(String[] params) {
            // rawParams is never null, so handleCmdInner can read its length. An empty array skips
            // parsing.
            rawParams = params == null ? new String[0] : params;
            if (params == null || params.length == 0) {
                return ;
            }
            String key = null;
            for (String p : params) {
                // A flag does not clear a pending key, so {"-n","--v","5"} still maps -n to 5. A
                // negative number such as "-5" is taken as a key, and a null element throws
                // NullPointerException.
                if (p.startsWith("--")) {
                    flags.add(p);
                    continue;
                }
                if (p.startsWith("-")) {
                    // A key followed by another key loses its value: {"-a","-b","1"} keeps only
                    // -b=1.
                    key = p;
                    continue;
                }
                if (key == null) {
                    args.add(p);
                } else {
                    mKvMap.put(key, p);
                    key = null;
                }
            }
        }

        /**
         * Keys keep their dash, so look up "-n", not "n". A repeated key keeps its last value.
         */
        public String getString(String key, String def) {
            if (!mKvMap.isEmpty()) {
                final String value = mKvMap.get(key);
                if (value != null) {
                    return value;
                }
            }
            return def;
        }
        /**
         * A missing or unparsable value, such as "abc" or a number beyond int range, returns def.
         */
        public int getInt(String key, int def) {
            final String value = getString(key, null);
            if (value != null) {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException ignored) {}
            }
            return def;
        }
        public long getLong(String key, long def) {
            final String value = getString(key, null);
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ignored) {}
            }
            return def;
        }
        /**
         * Only "true" or "1" read as true, case-sensitively, so "TRUE" gives false. def, which may
         * be null, comes back only when the key is absent.
         */
        public Boolean getBoolean(String key, Boolean def) {
            if (!mKvMap.isEmpty()) {
                final String value = mKvMap.get(key);
                if (value != null) {
                    return value.equals("true") || value.equals("1");
                }
            }
            return def;
        }
    }

    public interface ResultCallback {
        /**
         * data is null for plain text results.
         */
        void onResult(String consoleId, String sessionId, boolean isError, String rst, DebugApi.Data data);
    }

    /**
     * 重复取消时抛出的异常。
     */
    public static class AbortException extends IOException {
        /**
         * Holds the same text as getMessage.
         */
        public final String msg;
        public AbortException(String msg) {
            super(msg);
            this.msg = msg;
        }
    }

    /**
     * LongRunningAction:
     * 用于执行时间较长的命令。
     * 如果不实现LongRunningAction，由于handleCmd接口被调用在工作线程上，可能会所有工作线程被
     * 堵塞而无法处理新命令。
     */
    public static abstract class LongRunningAction {
        /**
         * The label shown in abort listings and abort messages.
         */
        public final String info;
        public final long createUpTime;

        public LongRunningAction(String info) {
            this.info = info;
            // Uptime at construction; OpenRemoteShell subtracts it from the current uptime to show
            // how long the action has run.
            createUpTime = SystemClock.uptimeMillis();
        }

        /**
         * Returns null until the first abort, then that first abortInfo.
         */
        synchronized public String getAbortBy() {
            return mAbortBy;
        }

        private String mAbortBy = null;
        /**
         * Only the first call records its reason and runs onAbort; any later call throws
         * AbortException naming the first reason. onAbort runs after the lock is released.
         */
        public void abort(String abortInfo) throws AbortException {
            synchronized (this) {
                if (mAbortBy != null) {
                    throw new AbortException("Already abort by " + mAbortBy);
                }
                mAbortBy = abortInfo;
            }
            onAbort(abortInfo);
        }

        /**
         * Runs once, on the thread that made the first abort call, with the recorded reason.
         */
        public abstract void onAbort(String abortInfo);
    }
}
