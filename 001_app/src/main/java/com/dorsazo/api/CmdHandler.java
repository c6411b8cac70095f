package com.dorsazo.api;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

@Keep
public abstract class CmdHandler {
    public final DebugApi.CmdInfo cmdInfo;

    /**
     * cmd is the key OpenRemoteShell dispatches on. Each help string becomes its own line in
     * getHelp().
     */
    public CmdHandler(String cmd, String desc, String ... help) {
        this.cmdInfo = new DebugApi.CmdInfo(cmd, desc, help);
    }

    public abstract void handleCmd(RunContext ctx, Params params);

    public void getDesc(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(cmdInfo.cmd).append(": ");
        if (cmdInfo.desc == null || cmdInfo.desc.isEmpty()) {
            sb.append("<NO DESC>");
        } else {
            sb.append(cmdInfo.desc);
        }
    }

    /**
     * For cmd "ls", desc "list" and help {"-a all"}, this gives "ls: list\n-a all". A null help
     * array adds no lines.
     */
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        getDesc(sb);
        if (cmdInfo.help != null) {
            for (String help : cmdInfo.help) {
                sb.append('\n').append(help);
            }
        }
        return sb.toString();
    }

    public final void handleCmdInner(RunContext ctx, Params params) {
        // Built-in help is shown only when "--help" is the only raw token; "x --help" reaches
        // handleCmd with the flag set.
        if (params.flags.contains("--help") && params.rawParams.length == 1) {
            postHelp(ctx);
            return;
        }
        handleCmd(ctx,params);
    }

    public void postHelp(RunContext ctx) {
        ctx.postRst(getHelp());
    }

    @Keep
    public static abstract class LongRunningAction {
        public final String info;
        public final long createUpTime;
        private String mAbortBy;

        public LongRunningAction(String info) {
            this.info = info;
            this.createUpTime = SystemClock.uptimeMillis();
        }

        /**
         * Only the first caller records a reason; later calls throw AbortException naming it, so
         * onAbort runs at most once per action.
         */
        public void abort(String reason) throws AbortException {
            synchronized (this) {
                if (mAbortBy != null) {
                    throw new AbortException("Already abort by " + mAbortBy);
                }
                mAbortBy = reason;
            }
            // Runs outside the lock, so the subclass can react without holding this monitor.
            onAbort(reason);
        }

        public abstract void onAbort(String reason);

        public synchronized String getAbortBy() {
            return mAbortBy;
        }
    }

    @Keep
    public static class AbortException extends IOException {
        public final String msg;
        public AbortException(String msg) {
            super(msg);
            this.msg = msg;
        }
    }

    @Keep
    public interface ResultCallback {
        void onResult(String consoleId, String sessionId,
                      boolean failure, String msg, DebugApi.Data extra);
    }

    @Keep
    public static class Params {
        public final String[] rawParams;
        public final ArrayList<String> args = new ArrayList<>();
        public final HashSet<String> flags = new HashSet<>();
        private final HashMap<String, String> mKvMap = new HashMap<>();

        /**
         * Tokens starting with "--" become flags. A "-k" token waits for the next plain token as
         * its value, and other tokens are positional. {"a","-n","5","--v","b"} gives args [a,b],
         * flags {--v} and -n=5. A "-k" followed by another dash token, or at the end, is dropped.
         * A negative number is read as an option name. A null element throws.
         */
        public Params(String[] params) {
            rawParams = params != null ? params : new String[0];
            if (params == null || params.length == 0) {
                return;
            }
            String opt = null;
            for (String p:params) {
                if (p.startsWith("--")) {
                    flags.add(p);
                } else if (p.startsWith("-")) {
                    opt = p;
                } else {
                    if (opt == null) {
                        args.add(p);
                    } else {
                        mKvMap.put(opt, p);
                        opt = null;
                    }
                }
            }
        }

        /**
         * Keys keep their leading dash, e.g. getString("-n", null). dft is returned only when the
         * key is absent.
         */
        public String getString(String name, String dft) {
            if (!mKvMap.isEmpty()) {
                String v = mKvMap.get(name);
                if (v != null) {
                    return v;
                }
            }
            return dft;
        }

        /**
         * Only "true" or "1" give true. Any other present value gives false, not dft.
         */
        public Boolean getBoolean(String name, Boolean dft) {
            if (!mKvMap.isEmpty()) {
                String v = mKvMap.get(name);
                if (v != null) {
                    return v.equals("true") || v.equals("1");
                }
            }
            return dft;
        }

        /**
         * An unparsable value falls back to dft instead of throwing; the same holds for getLong.
         */
        public int getInt(String name, int dft) {
            String v = getString(name,null);
            if (v != null) {
                try {
                    return Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    return dft;
                }
            }
            return dft;
        }

        public long getLong(String name, long dft) {
            String v = getString(name,null);
            if (v != null) {
                try {
                    return Long.parseLong(v);
                } catch (NumberFormatException e) {
                    return dft;
                }
            }
            return dft;
        }
    }

    @Keep
    public static class RunContext {
        public final String sessionId;
        public final String consoleId;

        private final ResultCallback mCallback;

        public RunContext(String namePrefix, String consoleId, ResultCallback callback) {
            // Example: "ls#12345". The suffix is the object's hash code, which is not guaranteed
            // unique across contexts.
            sessionId = new StringBuilder(namePrefix).append("#").append(hashCode()).toString();
            this.consoleId = consoleId;
            this.mCallback = callback;
        }

        public void postError(String msg) {
            mCallback.onResult(consoleId,sessionId, true, msg, null);
        }

        public void postRst(String msg) {
            mCallback.onResult(consoleId, sessionId, false, msg, null);
        }

        public void postError(String msg, DebugApi.Data data) {
            mCallback.onResult(consoleId,sessionId, true, msg, data);
        }

        public void postRst(String msg, DebugApi.Data data) {
            mCallback.onResult(consoleId, sessionId, false, msg, data);
        }

        /**
         * If the file is missing or cannot be opened, the error is still posted, only without
         * data. pfdSize is the byte length in decimal.
         */
        public void postError(String msg, File extra) {
            DebugApi.Data data = null;
            if (extra != null && extra.exists()) {
                try {
                    ParcelFileDescriptor fd =
                            ParcelFileDescriptor.open(extra, ParcelFileDescriptor.MODE_READ_ONLY);
                    data = new DebugApi.Data(true, null, fd,
                            extra.getName(), String.valueOf(extra.length()));
                } catch (FileNotFoundException e) {
                }
            }
            mCallback.onResult(consoleId, sessionId, true, msg, data);
        }

        /**
         * Same as the File postError, but the data is flagged as non-error.
         */
        public void postRst(String msg, File extra) {
            DebugApi.Data data = null;
            if (extra != null && extra.exists()) {
                try {
                    ParcelFileDescriptor fd =
                            ParcelFileDescriptor.open(extra, ParcelFileDescriptor.MODE_READ_ONLY);
                    data = new DebugApi.Data(false, null, fd,
                            extra.getName(), String.valueOf(extra.length()));
                } catch (FileNotFoundException e) {
                }
            }
            mCallback.onResult(consoleId, sessionId, false, msg, data);
        }
    }
}
