/*
 * Static helpers for hex and Base64 digests, human-readable sizes, the current process name and
 * main-thread checks. The main thread is captured once, in the static initializer, from the main
 * Looper, and both assert methods compare Thread.currentThread() against it. The process name is
 * read lazily from procfs and cached after the first successful read.
 */
package service;

import android.os.Looper;
import android.util.Base64;

import kotlin.jvm.internal.Reflection;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    /**
     * Set from the main Looper when the class is first loaded.
     */
    private static final Thread mainThread;
    /**
     * Stays null until a read succeeds; a failed read is not cached, so the next call tries again.
     */
    private static String cachedProcessName;

    static {
        Thread thread = Looper.getMainLooper().getThread();
        mainThread = thread;
    }

    private AppUtils() {
    }

    /**
     * Same conversion as FileHasher's helper: two lowercase hex digits per byte, so a 16-byte MD5
     * gives 32 characters.
     */
    public static final String bytesToHex(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        byte[] arr = bytes;
        int length = bytes.length;

        for (int i = 0; i < length; ++i) {
            byte b = arr[i];
            String v = Integer.toHexString(b & 255);
            if (v.length() == 1) {
                str.append('0');
            }

            str.append(v);
        }

        return str.toString();
    }

    /**
     * Reads the process name from /proc/&lt;pid&gt;/cmdline and caches it once it was read.
     */
    public static final String getProcessName() {
        // Lock-free fast path; the check is repeated under the lock so that callers racing on the
        // first successful read don't read the file twice.
        if (cachedProcessName != null) {
            return cachedProcessName;
        } else {
            synchronized (Reflection.getOrCreateKotlinClass(AppUtils.class)) {
                if (cachedProcessName != null) {
                    return cachedProcessName;
                }
                int pid = android.os.Process.myPid();
                // cmdline holds NUL-separated arguments; only the first one within these 200 bytes
                // is kept.
                byte[] buffer = new byte[200];
                FileInputStream fs = null;

                try {
                    fs = new FileInputStream("/proc/" + pid + "/cmdline");

                    // If read returns -1 the scan below does not run, and an empty name is cached.
                    int len = fs.read(buffer);

                    int end;
                    // Stops at the first NUL byte, e.g. "app\0--flag" gives end 3.
                    for (end = 0; end < len && buffer[end] != 0; ++end) {
                    }

                    String name = new String(buffer, 0, end, StandardCharsets.UTF_8);
                    cachedProcessName = name;
                    return name;
                } catch (IOException e) {
                    // Returned without caching, so a later call reads the file again.
                    return "unknow-" + pid;
                } finally {
                    IoUtils.close(fs);
                }
            }
        }
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
     * a.equals(b) decides.
     */
    public static final boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        } else {
            return a == null ? false : a.equals(b);
        }
    }

    /**
     * Uses 1024-based steps with two decimals, e.g. 1536 gives "1.50 kb" and 5 gives "5 bytes";
     * sizes of 1 TiB or more, and negative sizes, print as plain bytes.
     */
    public static final String formatSize(long size) {
        String result;
        if (size < 1024L) {
            result = size + " bytes";
        } else if (size < 1048576L) {
            // Locale.CHINA fixes '.' as the decimal mark whatever the device locale; the division
            // is done in float.
            result = String.format(Locale.CHINA, "%.2f kb", Arrays.copyOf(new Object[]{size / 1024.0f}, 1));
        } else if (size < 1073741824L) {
            result = String.format(Locale.CHINA, "%.2f mb", Arrays.copyOf(new Object[]{size / 1024.0f / 1024.0f}, 1));
        } else if (size < 1099511627776L) {
            result = String.format(Locale.CHINA, "%.2f gb", Arrays.copyOf(new Object[]{size / 1024.0f / 1024.0f / 1024.0f}, 1));
        } else {
            result = size + " bytes";
        }

        return result;
    }

    /**
     * Hashes the UTF-8 bytes of message with the named algorithm and returns lowercase hex or
     * Base64; an unknown algorithm becomes a RuntimeException.
     */
    public static final String digest(String message, String algorithm, boolean toHexString) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            Charset charset = Charset.forName("UTF-8");
            byte[] bytes = message.getBytes(charset);
            byte[] hash = digest.digest(bytes);
            String result;
            if (toHexString) {
                result = bytesToHex(hash);
            } else {
                // Flag 3 is NO_PADDING | NO_WRAP, so the text has no trailing '=' and no line
                // break.
                result = Base64.encodeToString(hash, 3);
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final String md5(String message, boolean toHexString) {
        return digest(message, "MD5", toHexString);
    }

    // toHexString defaults to true when bit 2 of the mask is set
    public static String md5$default(String message, boolean toHexString, int mask, Object marker) {
        // Bit 2 stands for the second parameter; when it is clear, the passed toHexString is used.
        if ((mask & 2) != 0) {
            toHexString = true;
        }

        return md5(message, toHexString);
    }

    /**
     * Throws IllegalAccessError when called on the thread captured as mainThread.
     */
    public static final void assertNotMainThread() {
        if (Thread.currentThread() == mainThread) {
            throw new IllegalAccessError("This method must be invoked not in main thread!");
        }
    }

    /**
     * The opposite check; the error message names the current thread.
     */
    public static final void assertMainThread() {
        if (mainThread != Thread.currentThread()) {
            throw new IllegalAccessError("This method must be access in Main thread, current is :" + Thread.currentThread());
        }
    }
}
