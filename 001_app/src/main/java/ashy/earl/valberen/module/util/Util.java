/*
 * Static helpers for quiet closing, a cached version number parsed from a system property, the
 * current user id fetched by reflection, and reading or writing a whole file with the platform
 * default charset.
 */
package ashy.earl.valberen.module.util;

import app.binding.ParcelDecoder;

import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Keep
public class Util {
    /**
     * -100 marks not yet computed; -1 means the property was missing or couldn't be parsed, and
     * that result is cached as well.
     */
    private static int sCmVersion = -100;
    private static final MethodCache<UserHandle, Integer> mMethod_myUserId = new MethodCache<UserHandle, Integer>(UserHandle.class, "myUserId", new Class[0]);

    @Keep
    public static void closeQuitly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static int getCmVersion() {
        int i = 0;
        if (sCmVersion == -100) {
            // Set to -1 before parsing, so every early return below reports -1 and the property is
            // never read a second time.
            sCmVersion = -1;
            String value = SystemProperties.get("ro.cm.display.version", null);
            if (value == null) {
                return sCmVersion;
            }
            int dotIndex = -1;
            while (true) {
                if (i >= value.length()) {
                    break;
                } else if (value.charAt(i) == '.') {
                    dotIndex = i;
                    break;
                } else {
                    i++;
                }
            }
            if (dotIndex == -1) {
                return sCmVersion;
            }
            // Keeps only the text before the first dot, e.g. 14.1-abc gives 14, while a value with
            // no dot stays -1.
            value = value.substring(0, dotIndex);
            try {
                sCmVersion = Integer.valueOf(value).intValue();
                return sCmVersion;
            } catch (NumberFormatException e) {
                return sCmVersion;
            }
        }
        return sCmVersion;
    }

    public static int myUserId() {
        // Calls myUserId by reflection with a null receiver and unboxes the Integer; if the lookup
        // fails, this throws RuntimeException.
        return ((Integer) mMethod_myUserId.invoke(null, new Object[0])).intValue();
    }

    public static String readAsString(File file) {
        FileInputStream inputStream = null;
        if (file != null) {
            if (file.exists()) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    inputStream = new FileInputStream(file);
                    // Reads in 1024-byte chunks until read returns -1, then decodes the bytes with
                    // the default charset; an empty file gives an empty string.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read != -1) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        } else {
                            return new String(byteArrayOutputStream.toByteArray());
                        }
                    }
                } catch (IOException e) {
                    // A null file, a missing file and any IOException all return null, so callers
                    // can't tell them apart.
                    return null;
                } finally {
                    closeQuitly(inputStream);
                    closeQuitly(byteArrayOutputStream);
                }
            }
        }
        return null;
    }

    public static boolean writeToFile(File file, String content) {
        if (file == null) {
            return false;
        }
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            // Missing parent directories are created first; if that fails, false is returned
            // before the file is touched.
            boolean mkdirs = parentFile.mkdirs();
            if (!mkdirs) {
                Log.e("dev", "writeToFile can't create dir:" + parentFile);
                return false;
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            // An existing file is truncated and overwritten, since FileOutputStream opens it
            // without append; the stream is closed in finally on every path.
            if (file.exists() || file.createNewFile()) {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(content.getBytes());
                return true;
            }
            Log.e("dev", "writeToFile can't create file:" + file);
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            ParcelDecoder.closeQuietly(fileOutputStream);
        }
    }
}
