package ipc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.binding.ParcelDecoder;
import app.errors.OverreadException;
import app.parcel.ParcelCreators;

/**
 * A process the runtime module started: its three pipe ends, pid and the token that names it in
 * later calls. Same field layout as 002's ipc.aidl.ProcessInfo (1 stdin, 2 stdout, 3 stderr, 4 pid,
 * 5 token); stderr is null when it is redirected to stdout.
 */
public final class ProcessInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ProcessInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(16);

    public ParcelFileDescriptor stdin;
    public ParcelFileDescriptor stdout;
    public ParcelFileDescriptor stderr;
    public int pid = -1;
    public int processToken = -1;

    public ProcessInfo() {
    }

    public ProcessInfo(Parcel source) {
        int end = ParcelDecoder.readObjectHeader(source);
        while (source.dataPosition() < end) {
            int header = source.readInt();
            switch (header & 0xffff) {
                case 1:
                    stdin = ParcelDecoder.Companion.readParcelableField(source, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 2:
                    stdout = ParcelDecoder.Companion.readParcelableField(source, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    stderr = ParcelDecoder.Companion.readParcelableField(source, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 4:
                    pid = ParcelDecoder.readIntField(source, header);
                    break;
                case 5:
                    processToken = ParcelDecoder.readIntField(source, header);
                    break;
                default:
                    ParcelDecoder.skipField(source, header);
                    break;
            }
        }
        if (source.dataPosition() != end) {
            throw new OverreadException(end);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeParcelableField(dest, 1, stdin, flags);
        ParcelDecoder.writeParcelableField(dest, 2, stdout, flags);
        ParcelDecoder.writeParcelableField(dest, 3, stderr, flags);
        ParcelDecoder.writeHeader(dest, 4, 4);
        dest.writeInt(pid);
        ParcelDecoder.writeHeader(dest, 5, 4);
        dest.writeInt(processToken);
        ParcelDecoder.endObjectHeader(dest, start);
    }

    @Override
    public String toString() {
        return "ProcessInfo{pid=" + pid + ", token=" + processToken + '}';
    }
}
