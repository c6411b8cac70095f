package ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.binding.ParcelDecoder;
import app.parcel.ParcelCreators;

/**
 * One log line of the shell service, passed to the control callback. Fields: 1 level, 2 tag,
 * 3 message, 4 throwable text, 5 time, 6 thread id, 7 process id (read by ParcelCreators kind 14).
 */
public final class LogEntry implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<LogEntry> CREATOR = (Parcelable.Creator) new ParcelCreators(14);

    public int level = Log.VERBOSE;
    public String tag;
    public String message;
    public Throwable throwable;
    public long timeMillis;
    public long threadId;
    public int processId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeHeader(dest, 1, 4);
        dest.writeInt(level);
        ParcelDecoder.writeStringField(dest, 2, tag);
        ParcelDecoder.writeStringField(dest, 3, message);
        ParcelDecoder.writeStringField(dest, 4, throwable == null ? null : Log.getStackTraceString(throwable));
        ParcelDecoder.writeHeader(dest, 5, 8);
        dest.writeLong(timeMillis);
        ParcelDecoder.writeHeader(dest, 6, 8);
        dest.writeLong(threadId);
        ParcelDecoder.writeHeader(dest, 7, 4);
        dest.writeInt(processId);
        ParcelDecoder.endObjectHeader(dest, start);
    }

    @Override
    public String toString() {
        return "LogEntry{" + level + " " + tag + ": " + message + '}';
    }
}
