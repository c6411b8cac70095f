package ipc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

import java.util.HashMap;
import java.util.Map;

/**
 * A string map sent as a Bundle of strings (read by ParcelCreators kind 19).
 */
public final class StringMapParcel implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<StringMapParcel> CREATOR = (Parcelable.Creator) new ParcelCreators(19);

    public HashMap<String, String> map = new HashMap<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(bundle);
    }
}
