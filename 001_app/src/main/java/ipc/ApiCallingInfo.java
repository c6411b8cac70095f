package ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

/**
 * How often one caller used one API of the shell service since the last fetch: caller uid, pid
 * and process, the module and API name, the uptime of the last call and the count.
 */
public final class ApiCallingInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ApiCallingInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(13);

    public int uid;
    public int pid;
    public String process;
    public String module;
    public String api;
    public long lastCallUptime;
    public int count;

    public ApiCallingInfo() {
    }

    public ApiCallingInfo(Parcel in) {
        uid = in.readInt();
        pid = in.readInt();
        process = in.readString();
        module = in.readString();
        api = in.readString();
        lastCallUptime = in.readLong();
        count = in.readInt();
    }

    /**
     * Identifies the caller and API, e.g. "com.acme.app/package.installPackage".
     */
    public String getKey() {
        return process + "/" + module + "." + api;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeInt(pid);
        dest.writeString(process);
        dest.writeString(module);
        dest.writeString(api);
        dest.writeLong(lastCallUptime);
        dest.writeInt(count);
    }
}
