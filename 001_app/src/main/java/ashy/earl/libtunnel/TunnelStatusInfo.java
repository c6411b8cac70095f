/*
 * Immutable tunnel status, a numeric code plus a detail string, that can cross process boundaries
 * as a Parcelable. Codes 0 to 3 mean connecting, connected, error and stopped, and any other code
 * only shows up in toString as unknown.
 */
package ashy.earl.libtunnel;

import app.parcel.ParcelCreators;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class TunnelStatusInfo implements Parcelable {
    public static final Parcelable.Creator<TunnelStatusInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(12);
    public final String info;
    public final int statusCode;

    public TunnelStatusInfo(int statusCode, String info) {
        this.statusCode = statusCode;
        // A null info becomes an empty string, so toString never prints null for objects built
        // with this constructor.
        this.info = info == null ? "" : info;
    }

    public boolean isConnecting() { return this.statusCode == 0; }
    public boolean isConnected() { return this.statusCode == 1; }
    public boolean isError() { return this.statusCode == 2; }
    public boolean isStopped() { return this.statusCode == 3; }

    @Override
    public String toString() {
        // Only the connected and error texts include info, e.g. code 2 with info timeout gives
        // Error: timeout.
        switch (this.statusCode) {
            case 0: return "Connecting";
            case 1: return "Connected: " + this.info;
            case 2: return "Error: " + this.info;
            case 3: return "Stopped";
            default: return "Unknown status: " + this.statusCode;
        }
    }
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order, int then string, must match the read order of the Parcel constructor.
        parcel.writeInt(this.statusCode);
        parcel.writeString(this.info);
    }

    public TunnelStatusInfo(Parcel parcel) {
        this.statusCode = parcel.readInt();
        this.info = parcel.readString();
    }
}
