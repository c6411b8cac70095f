/*
 * Static helpers for text appending, quiet closing, integer clamping, logging that runs only once
 * logger is set, and reading and writing header-prefixed fields in an Android Parcel. A field
 * header keeps a tag in its low 16 bits and either the payload size in its high 16 bits or, when
 * those are all ones, the size in the next int. writeHeader and finishHeader produce the long
 * form; readSize, checkSize, readString and readObjectEnd accept either form.
 */
package app.util.parcel;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.util.ServiceHelper;

import app.looper.LoopRuntimeException;
import kotlin.jvm.functions.Function1;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

public abstract class ParcelUtils {

    public static ServiceHelper logger;

    public static void appendValue(StringBuilder sb, Object value, Function1 formatter)
            throws RemoteException, IOException {
        // A formatter takes precedence, and its result must be a CharSequence. Otherwise null
        // appends the text "null" and a Character is appended as a single char.
        if (formatter != null) {
            sb.append((CharSequence) formatter.invoke(value));
            return;
        }
        if (value == null || (value instanceof CharSequence)) {
            sb.append((CharSequence) value);
        } else if (value instanceof Character) {
            sb.append(((Character) value).charValue());
        } else {
            sb.append(value.toString());
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static int clamp(int i, int minimumValue, int maximumValue) {
        // An empty range is rejected first; clamp(15, 0, 10) returns 10 and clamp(-3, 0, 10)
        // returns 0.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        if (i < minimumValue) {
            return minimumValue;
        }
        if (i > maximumValue) {
            return maximumValue;
        }
        return i;
    }

    public static void logDebug(String tag, String format, Object... args) {
        if (logger == null) return;
        // With null args the format string is logged verbatim; otherwise it is formatted with
        // Locale.CHINA.
        String message = (args != null) 
            ? String.format(Locale.CHINA, format, args) 
            : format;
        Log.d(tag, message, (Throwable) null);
    }

    public static void logError(String tag, String msg) {
        if (logger == null) return;
        Log.e(tag, msg, (Throwable) null);
    }
    
    public static boolean isLoggerSet() {
        return logger != null;
    }

    public static int readObjectEnd(Parcel parcel) {
        int header = parcel.readInt();
        // The size, including the extra int of the long form, is read before the header is
        // checked, so the position has already moved past it when the check throws.
        int size = readSize(parcel, header);
        int startPos = parcel.dataPosition();
        
        if ((65535 & header) != 20293) {
            throw new LoopRuntimeException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        // endPos is an absolute parcel offset: a wrapped sum shows as endPos < startPos, and an
        // end past dataSize means the size is too large.
        int endPos = size + startPos;
        if (endPos < startPos || endPos > parcel.dataSize()) {
            throw new LoopRuntimeException("Size read is invalid start=" + startPos + " end=" + endPos);
        }
        return endPos;
    }

    public static int readSize(Parcel parcel, int header) {
        // Example: header 0x00080005 gives size 8 from the high half, while header 0xFFFF0005
        // takes the size from the next int.
        return (header & -65536) != -65536 
            ? (header >> 16) & 65535 
            : parcel.readInt();
    }

    public static void checkSize(Parcel parcel, int header, int expectedSize) {
        int size = readSize(parcel, header);
        if (size != expectedSize) {
            throw new LoopRuntimeException(
                "Expected size " + expectedSize + " got " + size + 
                " (0x" + Integer.toHexString(size) + ")");
        }
    }

    public static String readString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int position = parcel.dataPosition();
        // Size 0 means an absent string and nothing more is read. Otherwise the position moves to
        // the recorded end, skipping any bytes the string read left behind.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(position + size);
        return value;
    }

    /**
     * Back-patches the placeholder int that writeHeader put just before startPosition with the
     * payload length, then returns to the end.
     */
    public static void finishHeader(Parcel parcel, int startPosition) {
        int endPosition = parcel.dataPosition();
        parcel.setDataPosition(startPosition - 4);
        parcel.writeInt(endPosition - startPosition);
        parcel.setDataPosition(endPosition);
    }

    /**
     * Setting the upper 16 bits makes readSize take the following int as the size, so the tag must
     * fit in 16 bits. The 0 written here is a placeholder that finishHeader overwrites.
     */
    public static int writeHeader(Parcel parcel, int tag) {
        parcel.writeInt(tag | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
