package net;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

import java.util.Arrays;

/**
 * Which traffic a network-stats query covers: a match rule (1 mobile, 4 wifi, 5 ethernet, 8
 * bluetooth, 9 proxy, 10 carrier) narrowed by subscriber ids or wifi network keys; -1 in the
 * other fields means any.
 */
public final class NetworkTemplate implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<NetworkTemplate> CREATOR = (Parcelable.Creator) new ParcelCreators(23);

    public static final int MATCH_MOBILE = 1;
    public static final int MATCH_WIFI = 4;
    public static final int MATCH_ETHERNET = 5;
    public static final int MATCH_BLUETOOTH = 8;
    public static final int MATCH_PROXY = 9;
    public static final int MATCH_CARRIER = 10;

    public final int matchRule;
    public final String[] subscriberIds;
    public final String[] wifiNetworkKeys;
    public final int metered;
    public final int roaming;
    public final int defaultNetwork;
    public final int subType;
    public final int oemManaged;

    public NetworkTemplate(int matchRule, String[] subscriberIds, String[] wifiNetworkKeys, int metered,
            int roaming, int defaultNetwork, int subType, int oemManaged) {
        this.matchRule = matchRule;
        this.subscriberIds = subscriberIds;
        this.wifiNetworkKeys = wifiNetworkKeys;
        this.metered = metered;
        this.roaming = roaming;
        this.defaultNetwork = defaultNetwork;
        this.subType = subType;
        this.oemManaged = oemManaged;
    }

    public NetworkTemplate(Parcel in) {
        matchRule = in.readInt();
        subscriberIds = in.createStringArray();
        wifiNetworkKeys = in.createStringArray();
        metered = in.readInt();
        roaming = in.readInt();
        defaultNetwork = in.readInt();
        subType = in.readInt();
        oemManaged = in.readInt();
    }

    public static boolean isKnownMatchRule(int rule) {
        switch (rule) {
            case MATCH_MOBILE:
            case MATCH_WIFI:
            case MATCH_ETHERNET:
            case MATCH_BLUETOOTH:
            case MATCH_PROXY:
            case MATCH_CARRIER:
                return true;
            default:
                return false;
        }
    }

    public static String getMatchRuleName(int rule) {
        switch (rule) {
            case MATCH_MOBILE:
                return "MOBILE";
            case MATCH_WIFI:
                return "WIFI";
            case MATCH_ETHERNET:
                return "ETHERNET";
            case MATCH_BLUETOOTH:
                return "BLUETOOTH";
            case MATCH_PROXY:
                return "PROXY";
            case MATCH_CARRIER:
                return "CARRIER";
            default:
                return "UNKNOWN(" + rule + ")";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(matchRule);
        dest.writeStringArray(subscriberIds);
        dest.writeStringArray(wifiNetworkKeys);
        dest.writeInt(metered);
        dest.writeInt(roaming);
        dest.writeInt(defaultNetwork);
        dest.writeInt(subType);
        dest.writeInt(oemManaged);
    }

    @Override
    public String toString() {
        return "NetworkTemplate{" + getMatchRuleName(matchRule) + ", subscriberIds=" + Arrays.toString(subscriberIds)
                + ", wifiNetworkKeys=" + Arrays.toString(wifiNetworkKeys) + '}';
    }
}
