/*
 * Static helpers for closing quietly, for reading or writing a whole file as a string, for getting
 * the calling user's id through a reflective call, and for parsing the leading number of a system
 * property, which is cached after the first call.
 */
package ashy.earl.valberen.module.util;

import app.device.DeviceCommands;

import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import service.IoUtils;

@DeviceCommands
public class Util {
    @DeviceCommands
    public static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        
        try {
            closeable.close();
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * -100 marks "not computed yet"; -1 means the property could not be read or parsed.
     */
    private static int sCmVersion = -100;
    
    public static int getCmVersion() {
        if (sCmVersion == -100) {
            // Set to -1 before parsing, so a missing property, a value with no '.', or a
            // non-numeric prefix all leave -1 cached, and later calls skip the lookup.
            sCmVersion = -1;
            String fullVersion = SystemProperties.get("ro.cm.display.version", null);
            if (fullVersion == null) {
                return sCmVersion;
            }
            
            int pos = -1;
            for (int i = 0; i < fullVersion.length(); i++) {
                if (fullVersion.charAt(i) == '.') {
                    pos = i;
                    break;
                }
            }
            
            if (pos == -1) {
                return sCmVersion;
            }
            
            // Keeps the part before the first '.': "14.1" gives 14, while "x.1" fails to parse and
            // stays -1.
            String vs = fullVersion.substring(0, pos);
            try {
                sCmVersion = Integer.valueOf(vs);
            } catch (NumberFormatException e) {
                ;
            }
        }
        
        return sCmVersion;
    }
    
    private static final MethodCache<UserHandle, Integer> mMethod_myUserId = new MethodCache<UserHandle, Integer>(UserHandle.class, "myUserId");
    public static int myUserId() {
        // Calls UserHandle's static myUserId reflectively with a null receiver. The lookup happens
        // once in the shared MethodCache, and if the method is missing every call throws
        // RuntimeException.
        return (Integer) mMethod_myUserId.invoke(null);
    }
    
    public static String readAsString(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        
        FileInputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int h;
            while ((h = in.read(buffer)) != -1) {
                out.write(buffer, 0, h);
            }
            // Bytes are decoded with the platform default charset. An empty file gives "", while a
            // missing file or a read error gives null.
            return new String(out.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            closeQuitly(in);
            closeQuitly(out);
        }
    }
    
    public static boolean writeToFile(File outFile, String data) {
        if (outFile == null) {
            return false;
        }
        
        File dir = outFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e("zht", "writeToFile can't create dir:" + dir);
            return false;
        }
        
        FileOutputStream fos = null;
        try {
            // An existing file is truncated and overwritten, not appended to. The string is
            // encoded with the platform default charset.
            if (!outFile.exists() && !outFile.createNewFile()) {
                Log.e("zht", "writeToFile can't create file:" + outFile);
                return false;
            }
            fos = new FileOutputStream(outFile);
            fos.write(data.getBytes());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }
}
