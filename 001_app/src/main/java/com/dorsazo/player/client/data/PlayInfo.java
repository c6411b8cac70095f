/*
 * Describes a playback request as a play type code plus optional item, animation and play-control
 * parts, all carried through Parcels. Each class here follows one scheme: the Parcel constructor
 * reads an object header, loops over fields tagged by id until the header's end position, skips
 * unknown ids, and rejects a read that ends past that position. writeToParcel writes the same ids
 * between beginObjectHeader and endObjectHeader. PlayInfo nests its parts by passing each one's
 * CREATOR to readParcelableField.
 */
package com.dorsazo.player.client.data;

import app.util.StringFormat;

import app.parcel.ParcelCreators;

import app.errors.OverreadException;

import app.binding.ParcelDecoder;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class PlayInfo implements Parcelable {
    /**
     * Play type codes run from 1 to 5. A decoded PlayInfo without field 1 has playType 0, which
     * none of these codes match.
     */
    public final static int PLAY_TYPE_NEXT = 1;
    public final static int PLAY_TYPE_PRE = 2;
    public final static int PLAY_TYPE_SPEC = 3;
    public final static int PLAY_TYPE_RESUME = 4;
    public final static int PLAY_TYPE_LINKMOVE_NEXT = 5;

    public final int playType;
    /**
     * extraItemInfo, animationInfo and playControl are null when the object is built from a Parcel
     * that lacks fields 2, 3 or 4.
     */
    public final ItemInfo extraItemInfo;
    public final AnimationInfo animationInfo;
    public final PlayControl playControl;

    public PlayInfo(int playType, ItemInfo extraItemInfo, AnimationInfo animationInfo, PlayControl playControl) {
        this.playType = playType;
        this.extraItemInfo = extraItemInfo;
        this.animationInfo = animationInfo;
        this.playControl = playControl;
    }

    /**
     * Maps each play type code to a short label. Any other value, such as the default 0, is
     * combined with unknow- through StringFormat.concat.
     */
    public static String playTypeToString(int playType) {
        switch (playType) {
            case PLAY_TYPE_NEXT:
                return "next";
            case PLAY_TYPE_PRE:
                return "pre";
            case PLAY_TYPE_SPEC:
                return "spec";
            case PLAY_TYPE_RESUME:
                return "resume";
            case PLAY_TYPE_LINKMOVE_NEXT:
                return "linkmove-next";
            default:
                return StringFormat.concat(playType, "unknow-");
        }
    }

    @Override
    public String toString() {
        // Nested parts print through their own toString, and a null part appears as null through
        // string concatenation.
        return "PlayInfo{" +
                "playType=" + playTypeToString(playType) +
                ", extraItemInfo=" + extraItemInfo +
                ", animationInfo=" + animationInfo +
                ", playControl=" + playControl +
                '}';
    }

    public PlayInfo(Parcel in) {
        // When a field is absent, playType stays 0 and each nested part stays null.
        int _field_playType = 0;
        ItemInfo _field_extraItemInfo = null;
        AnimationInfo _field_animationInfo = null;
        PlayControl _field_playControl = null;
        final int _end_pos = ParcelDecoder.readObjectHeader(in);
        while (in.dataPosition() < _end_pos) {
            int header = in.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header) {
                case 1: {
                    _field_playType = ParcelDecoder.readIntField(in, header);
                } break;
                case 2: {
                    // The CREATOR passed here decides the nested type; ItemInfo.CREATOR leads to
                    // ItemInfo(Parcel), which runs its own header-and-field loop inside this
                    // object's span.
                    _field_extraItemInfo = ParcelDecoder.readParcelableField(in, header, ItemInfo.CREATOR);
                } break;
                case 3: {
                    _field_animationInfo = ParcelDecoder.readParcelableField(in, header, AnimationInfo.CREATOR);
                } break;
                case 4: {
                    _field_playControl = ParcelDecoder.readParcelableField(in, header, PlayControl.CREATOR);
                } break;
                default: {
                    // Unknown ids are skipped rather than rejected, so the read continues with the
                    // next header.
                    ParcelDecoder.skipField(in, header);
                } break;
            }
        }
        // The loop stops once the position is at or beyond _end_pos, so inequality means the last
        // field, possibly a nested object, read past this object's end; for example, an end at 120
        // and a position of 128 throws.
        if (in.dataPosition() != _end_pos) {
            throw new OverreadException(_end_pos);
        }
        this.playType = _field_playType;
        this.extraItemInfo = _field_extraItemInfo;
        this.animationInfo = _field_animationInfo;
        this.playControl = _field_playControl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The outer class unparcels through ParcelCreators, while the nested types use their own
     * creator classes.
     */
    public static final Parcelable.Creator<PlayInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(7);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written between beginObjectHeader and endObjectHeader, which receives
        // this start position to close the object.
        final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
        {
            int value = this.playType;
            // The header for field id 1 comes before the raw int, matching readIntField in the
            // reader.
            ParcelDecoder.writeCompactInt(dest, 1, 4);
            dest.writeInt(value);
        }
        // The flags pass through unchanged to each nested part, written under ids 2, 3 and 4 in
        // the same order the reader's cases list them.
        ParcelDecoder.writeParcelableField(dest, 2, this.extraItemInfo, flags);
        ParcelDecoder.writeParcelableField(dest, 3, this.animationInfo, flags);
        ParcelDecoder.writeParcelableField(dest, 4, this.playControl, flags);
        ParcelDecoder.endObjectHeader(dest, _start_pos);
    }

    /**
     * An item reference made of a section type string and a numeric section id, parcelled under
     * field ids 1 and 2.
     */
    @Keep
    public final static class ItemInfo implements Parcelable {
        public final String sectionType;
        public final long sectionId;

        public ItemInfo(String sectionType, long sectionId) {
            this.sectionType = sectionType;
            this.sectionId = sectionId;
        }

        @Override
        public String toString() {
            return "ItemInfo{" +
                    "sectionType='" + sectionType + '\'' +
                    ", sectionId=" + sectionId +
                    '}';
        }

        public ItemInfo(Parcel in) {
            // sectionType defaults to null rather than an empty string when field 1 is missing,
            // unlike the string fields of the other classes here; sectionId defaults to 0.
            String _field_sectionType = null;
            long _field_sectionId = 0;
            final int _end_pos = ParcelDecoder.readObjectHeader(in);
            while (in.dataPosition() < _end_pos) {
                int header = in.readInt();
                // the low 16 bits of the header hold the field id
                switch (0xffff & header) {
                    case 1: {
                        _field_sectionType = ParcelDecoder.readStringField(in, header);
                    } break;
                    case 2: {
                        _field_sectionId = ParcelDecoder.readLongField(in, header);
                    } break;
                    default: {
                        ParcelDecoder.skipField(in, header);
                    } break;
                }
            }
            // This is the same overrun check as the outer class: a position past _end_pos after
            // the loop throws.
            if (in.dataPosition() != _end_pos) {
                throw new OverreadException(_end_pos);
            }
            this.sectionType = _field_sectionType;
            this.sectionId = _field_sectionId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Here CREATOR is a dedicated creator class that calls ItemInfo(Parcel) directly.
         */
        public static final Parcelable.Creator<ItemInfo> CREATOR = new ItemInfoCreator();
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
            ParcelDecoder.writeStringField(dest, 1, this.sectionType);
            {
                long value = this.sectionId;
                // sectionId is written as a raw long after the header for field id 2, which the
                // reader matches with readLongField.
                ParcelDecoder.writeCompactInt(dest, 2, 8);
                dest.writeLong(value);
            }
            ParcelDecoder.endObjectHeader(dest, _start_pos);
        }

    }

    /**
     * Playback limits: a play count, a play duration and a flag value, parcelled under field ids 1
     * to 3.
     */
    @Keep
    public final static class PlayControl implements Parcelable {
        /**
         * This is the only flag value defined for the flag field.
         */
        public final static int FLAG_START_WHEN_NOT_IN_FRONT = 1;

        public final static int PLAY_COUNT_REPEATE = -1;
        public final static int PLAY_COUNT_ONE_FOREVER = 0;

        public final int playCount;
        public final long playDuration;
        public final int flag;

        public PlayControl(int playCount, long playDuration, int flag) {
            this.playCount = playCount;
            this.playDuration = playDuration;
            this.flag = flag;
        }


        /**
         * A count of -1 and a count of 0 get named labels. Any other count prints as its decimal
         * value, so 3 prints as 3.
         */
        public static String playCountToString(int playCount) {
            switch (playCount) {
                case PLAY_COUNT_ONE_FOREVER:
                    return "one-time-forever";
                case PLAY_COUNT_REPEATE:
                    return "repeate";
                default:
                    return String.valueOf(playCount);
            }
        }

        @Override
        public String toString() {
            // flag is not included in this string; only playCount and playDuration appear.
            return "PlayControl{" +
                    "playCount=" + playCountToString(playCount) +
                    ", playDuration=" + playDuration +
                    '}';
        }

        public PlayControl(Parcel in) {
            int _field_playCount = 0;
            long _field_playDuration = 0;
            // With a field missing, values fall back to 0. For playCount that equals
            // PLAY_COUNT_ONE_FOREVER, so a parcel without field 1 decodes as one-time-forever, and
            // without field 3 flag is 0.
            int _field_flag = 0;
            final int _end_pos = ParcelDecoder.readObjectHeader(in);
            while (in.dataPosition() < _end_pos) {
                int header = in.readInt();
                // the low 16 bits of the header hold the field id
                switch (0xffff & header) {
                    case 1: {
                        _field_playCount = ParcelDecoder.readIntField(in, header);
                    } break;
                    case 2: {
                        _field_playDuration = ParcelDecoder.readLongField(in, header);
                    } break;
                    // Field 3 carries flag and is decoded like field 1, with readIntField.
                    case 3:{
                        _field_flag = ParcelDecoder.readIntField(in, header);
                    }break;
                    default: {
                        ParcelDecoder.skipField(in, header);
                    } break;
                }
            }
            // A position past _end_pos after the loop means a field overran this object, so the
            // read throws.
            if (in.dataPosition() != _end_pos) {
                throw new OverreadException(_end_pos);
            }
            this.playCount = _field_playCount;
            this.playDuration = _field_playDuration;
            this.flag = _field_flag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<PlayControl> CREATOR = new PlayControlCreator();
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The ids are written in the order 1, 2, 3, but the reader switches on each header and
            // accepts them in any order.
            final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
            {
                int value = this.playCount;
                ParcelDecoder.writeCompactInt(dest, 1, 4);
                dest.writeInt(value);
            }
            {
                long value = this.playDuration;
                ParcelDecoder.writeCompactInt(dest, 2, 8);
                dest.writeLong(value);
            }
            {
                int value = this.flag;
                // flag follows as a raw int after the header for field id 3.
                ParcelDecoder.writeCompactInt(dest,3,4);
                dest.writeInt(value);
            }
            ParcelDecoder.endObjectHeader(dest, _start_pos);
        }

    }

}
